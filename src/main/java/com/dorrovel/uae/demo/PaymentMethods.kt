/*
 * Turns a JSON payments response into a list of PaymentMethod values. readLimited and parse both
 * cap the input at MAX_RESPONSE_CHARS, so the text can be read from a Reader and then parsed. Any
 * violation throws JSONException: a bad shape, trailing data, too many entries, or a bad required
 * field. Invalid logo URLs are dropped and the entry is still kept.
 */
package com.dorrovel.uae.demo

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object PaymentMethods {
    /**
     * This is 524,288 characters.
     */
    const val MAX_RESPONSE_CHARS = 512 * 1024

    fun readLimited(reader: java.io.Reader): String {
        val output = StringBuilder()
        val buffer = CharArray(4096)
        while (true) {
            val count = reader.read(buffer)
            if (count < 0) return output.toString()
            // The sum is checked before appending. For example, 522,240 buffered characters plus a
            // 4,096-character read gives 526,336, so it throws.
            if (output.length + count > MAX_RESPONSE_CHARS) throw org.json.JSONException("Payment methods response too large")
            output.append(buffer, 0, count)
        }
    }

    fun parse(json: String): List<PaymentMethod> {
        if (json.length > MAX_RESPONSE_CHARS) throw org.json.JSONException("Payment methods response too large")
        val tokener = JSONTokener(json)
        val array = tokener.nextValue() as? JSONArray ?: throw org.json.JSONException("Expected payment methods array")
        // At end of input, nextClean returns the zero character, so any other result means text
        // follows the array. More than 200 entries is also rejected.
        if (tokener.nextClean() != '\u0000' || array.length() > 200) throw org.json.JSONException("Invalid payment methods response")
        return (0 until array.length()).map { index ->
            val item = array.opt(index) as? JSONObject ?: throw org.json.JSONException("Expected payment method object")
            // The value must be a JSON string. After trimming it must be non-empty and no longer
            // than the limit, otherwise the whole parse fails.
            fun field(name: String, limit: Int): String {
                val value = item.opt(name) as? String ?: throw org.json.JSONException("Invalid payment method field")
                return value.trim().takeIf { it.isNotEmpty() && it.length <= limit } ?: throw org.json.JSONException("Invalid payment method field")
            }
            val name = field("name", 120)
            val country = field("country", 2)
            val currency = field("currency", 3)
            // The length limits alone would allow "u" or "AE "; the regexes require exactly two or
            // three uppercase letters.
            if (!country.matches(Regex("[A-Z]{2}")) || !currency.matches(Regex("[A-Z]{3}"))) throw org.json.JSONException("Invalid country or currency")
            // Only keep logo URLs that are https with a host and no user info
            val logo = (item.opt("logo_url") as? String)?.trim()?.takeIf {
                // runCatching turns a URISyntaxException into false, so a malformed logo becomes
                // null rather than failing the entry.
                it.length <= 2048 && runCatching {
                    val uri = java.net.URI(it)
                    uri.scheme == "https" && !uri.host.isNullOrEmpty() && uri.userInfo == null
                }.getOrDefault(false)
            }
            PaymentMethod(name, country, currency, logo)
        }
    }
}
