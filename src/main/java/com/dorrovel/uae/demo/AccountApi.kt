/*
 * Sends requests to an account API, adding the stored bearer token and reading the reply as text.
 * request first checks that the base URL is a bare origin, that the path matches an allowlist and
 * that the method is one of five verbs. It then sends any JSON body and maps status codes to
 * AccountFailure subclasses. token is shared state: callers set it after sign-in and any 401
 * clears it, so restoreSession and paymentMethods then report no session. openConnection can be
 * passed in so requests do not have to use URL.openConnection.
 */
package com.dorrovel.uae.demo

import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class AccountApi(
    private val baseUrl: String = "http://127.0.0.1:3129",
    private val openConnection: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
) {
    // Marked volatile because it is written from several threads, such as the background executor
    // during a request and the main thread in MainActivity.onDestroy.
    @Volatile
    var token: String? = null

    // Only checks that a non-blank token is held and makes no request.
    fun restoreSession(): Boolean = !token.isNullOrBlank()

    fun paymentMethods(): String {
        // A blank token counts as signed out, and this throws before any connection is opened.
        token?.takeIf(String::isNotBlank) ?: throw IllegalStateException("Sign in required")
        return request("payment-methods")
    }

    fun request(path: String, method: String = "GET", data: JSONObject? = null): String {
        // A malformed base URL becomes null here, which the check below reports as NotConfigured.
        val origin = runCatching { URL(baseUrl) }.getOrNull()
        // HTTPS is required; plain HTTP is accepted only in debug builds for the local server.
        if (origin == null || origin.protocol != "https" && (
                !BuildConfig.DEBUG || origin.protocol != "http" ||
                    origin.host != "127.0.0.1" || origin.port != 3129)
        ) {
            throw AccountFailure.NotConfigured()
        }
        // The base must be a bare origin, with no user info, a path of only "" or "/", and no
        // query or fragment, so that appending the API path gives one well-formed URL.
        if (
            origin.host.isNullOrBlank() ||
            origin.userInfo != null ||
            origin.path !in setOf("", "/") ||
            origin.query != null ||
            origin.ref != null
        ) {
            throw AccountFailure.NotConfigured()
        }

        // Only the chat message path may carry a query, and conversation_id must be a full
        // 8-4-4-4-12 hex UUID because matches needs the whole string to fit.
        val chatPath = Regex(
            """support/chat/messages[?]conversation_id=[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}""",
        ).matches(path)
        // For example, "support/abc-1/replies" and "dev/auth/mobile/register" match, but
        // "support/a/b/replies" does not, because the reply segment cannot contain a slash.
        val fixedPath = Regex(
            """me|payment-methods|provider-rates|banks|beneficiaries|deposit-requests(/gallery)?|send-money-requests|""" +
                """support(/config|/chat/conversations|/chat/messages|/[0-9A-Za-z-]{1,64}/replies)?|community/(config|messages)|""" +
                """(dev/)?auth/(mobile/)?(login|register)""",
        ).matches(path)
        // A path passes if it fully matches the chat pattern, or matches the fixed pattern and has
        // no ".." segment.
        if (!(fixedPath && path.split('/').none { it == ".." }) && !chatPath) {
            throw IllegalArgumentException("Invalid API path")
        }
        if (method !in setOf("GET", "POST", "PATCH", "DELETE", "PUT")) {
            throw IllegalArgumentException("Invalid API method")
        }

        val connection = try {
            openConnection(URL(origin.toString().trimEnd('/') + "/" + path))
        } catch (error: IOException) {
            Log.e("GMNetwork", error.javaClass.simpleName)
            throw AccountFailure.Network()
        }
        try {
            connection.connectTimeout = 60_000
            connection.readTimeout = 90_000
            // Redirects are not followed, so a 3xx reply reaches the Rejected check below.
            connection.instanceFollowRedirects = false
            connection.requestMethod = method
            connection.setRequestProperty("Accept", "application/json")
            // The header is added whenever a token is non-null.
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (data != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(data.toString().toByteArray()) }
            }
            // Reading responseCode is the point where the request is actually sent, so an
            // IOException here becomes Network.
            val status = connection.responseCode
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // Any 401 drops the token, so the next call needs a new sign-in.
                token = null
                // On login and register paths a 401 means the credentials were refused, so it is
                // reported as Rejected(401) and not as an expired session.
                if (path in setOf(
                        "auth/login",
                        "dev/auth/login",
                        "auth/mobile/login",
                        "auth/mobile/register",
                        "dev/auth/register",
                        "auth/register",
                    )
                ) {
                    throw AccountFailure.Rejected(status)
                }
                throw AccountFailure.Session()
            }
            // Any status of 500 or more becomes Unavailable, and this is checked before the 2xx
            // range.
            if (status >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
                throw AccountFailure.Unavailable()
            }
            // Any other status outside 200..299, for example 302 or 404, becomes Rejected with
            // that status.
            if (status !in HttpURLConnection.HTTP_OK..299) {
                throw AccountFailure.Rejected(status)
            }
            return connection.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                if (path == "payment-methods") {
                    PaymentMethods.readLimited(reader)
                } else {
                    reader.readText()
                }
            }
        } catch (error: IOException) {
            // AccountFailure is not an IOException, so the failures thrown above pass through this
            // catch unchanged. Only the exception's class name is logged.
            Log.e("GMNetwork", error.javaClass.simpleName)
            throw AccountFailure.Network()
        } finally {
            // The connection is closed on success and on every failure path.
            connection.disconnect()
        }
    }
}
