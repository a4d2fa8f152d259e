/*
 * Wraps AccountApi requests for support chat and parses each response as JSON. Conversation ids
 * pass through UUID parsing, and message text is trimmed and length-checked before sending.
 * cleanText is a standalone helper that makes no request.
 */
package com.dorrovel.uae.demo.supportchat

import com.dorrovel.uae.demo.AccountApi
import org.json.JSONArray
import org.json.JSONObject

/** Client for support chat conversations. */
class SupportChatApi(private val api: AccountApi) {
    fun configuration(): JSONObject = JSONObject(api.request("support/config"))
    fun conversations(): JSONArray = JSONArray(api.request("support/chat/conversations"))
    fun createConversation(): JSONObject = JSONObject(api.request("support/chat/conversations", "POST", JSONObject()))
    fun messages(id: String): JSONArray {
        // fromString throws IllegalArgumentException on a malformed id. toString re-emits the
        // canonical form, so only that form reaches the query string.
        val validId = java.util.UUID.fromString(id).toString()
        return JSONArray(api.request("support/chat/messages?conversation_id=$validId"))
    }
    fun sendMessage(id: String, message: String): JSONArray {
        val validId = java.util.UUID.fromString(id).toString()
        val content = message.trim()
        // Text is limited to 1 to 2000 characters after trimming, so blank messages fail before
        // any request.
        require(content.length in 1..2000)
        return JSONArray(api.request("support/chat/messages", "POST", JSONObject()
            .put("conversation_id", validId)
            .put("message", content)))
    }

    /**
     * The order is filter, then trim, then take, so max counts characters left after trimming.
     */
    companion object {
        /** Drops control characters other than line breaks and tabs, trims, and keeps at most [max] characters. */
        fun cleanText(text: String, max: Int): String =
            text.filter { it == '\n' || it == '\t' || !it.isISOControl() }.trim().take(max)
    }
}
