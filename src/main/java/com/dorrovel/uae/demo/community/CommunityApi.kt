/*
 * Wraps AccountApi requests for community configuration and messages, and parses each response
 * body as JSON. sendMessage validates its input before any request is made.
 */
package com.dorrovel.uae.demo.community

import com.dorrovel.uae.demo.AccountApi
import org.json.JSONArray
import org.json.JSONObject

/** Client for the community endpoints. */
class CommunityApi(private val api: AccountApi) {
    fun configuration(): JSONObject = JSONObject(api.request("community/config"))
    fun messages(): JSONArray = JSONArray(api.request("community/messages"))

    fun sendMessage(message: String, language: String): JSONObject {
        val content = message.trim()
        // This checks the trimmed text, so whitespace-only messages fail the require.
        require(content.length in 1..2000)
        require(language == "bn" || language == "en")
        return JSONObject(api.request("community/messages", "POST", JSONObject().put("message", content).put("language", language)))
    }
}
