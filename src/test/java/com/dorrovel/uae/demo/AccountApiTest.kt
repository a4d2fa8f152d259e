/*
 * Checks AccountApi's request gate without a network. Each client gets a connection factory that
 * records every URL it is asked to open, then either throws IOException or returns a connection
 * that reports only a fixed status. The tests show which bases and paths reach the factory, that
 * refused ones open nothing, and how each status maps to an AccountFailure type and to the
 * client's token.
 */
package com.dorrovel.uae.demo

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountApiTest {
    /**
     * Shared by all api() clients of one test; JUnit makes a new instance per test, so the list
     * starts empty each time.
     */
    private val opened = mutableListOf<String>()

    /** A client whose connections are recorded and answer [status], or fail when it is null. */
    private fun api(base: String = BuildConfig.API_BASE_URL, status: Int? = null) = AccountApi(base) { url ->
        opened += url.toString()
        // A null status means no network: request reports the IOException as
        // AccountFailure.Network.
        if (status == null) throw IOException("offline")
        // These overrides let the client read a status code with no socket behind it.
        object : HttpURLConnection(url) {
            override fun getResponseCode() = status
            override fun connect() {}
            override fun disconnect() {}
            override fun usingProxy() = false
        }
    }

    @Test
    fun requestsJoinTheLocalOriginAndTheAppsPaths() {
        val paths = listOf(
            "me", "payment-methods", "provider-rates", "banks", "beneficiaries", "deposit-requests", "deposit-requests/gallery",
            "send-money-requests", "support", "support/T12/replies", "support/config", "support/chat/conversations",
            "support/chat/messages", "support/chat/messages?conversation_id=123e4567-e89b-12d3-a456-426614174000",
            "community/config", "community/messages", "auth/mobile/login", "auth/mobile/register", "dev/auth/login",
        )
        // Each allowed path is opened and then fails offline, so the recorded list proves each
        // join onto the default base.
        paths.forEach { path -> assertThrows(AccountFailure.Network::class.java) { api().request(path) } }
        assertEquals(paths.map { "http://127.0.0.1:3129/$it" }, opened)
        // A base that ends in a slash is not doubled: "me" is appended after that single slash.
        assertThrows(AccountFailure.Network::class.java) { api("https://accounts.example.com/").request("me") }
        assertEquals("https://accounts.example.com/me", opened.last())
    }

    @Test
    fun otherOriginsPathsAndMethodsAreRefused() {
        // Another host, port or scheme, a base with its own path, or unparsable text fails as
        // NotConfigured.
        listOf("http://10.0.2.2:3129", "http://127.0.0.1:8080", "ftp://127.0.0.1:3129", "https://accounts.example.com/v1", "not a url")
            .forEach { base -> assertThrows(base, AccountFailure.NotConfigured::class.java) { api(base).request("me") } }
        // Traversal, unknown or absolute paths, unlisted query strings and a conversation id that
        // is not a UUID are all refused.
        listOf("../me", "me/../banks", "admin", "/me", "support/T1/replies/../../me", "support/chat/messages?conversation_id=x", "me?x=1")
            .forEach { path -> assertThrows(path, IllegalArgumentException::class.java) { api().request(path) } }
        assertThrows(IllegalArgumentException::class.java) { api().request("me", "TRACE") }
        // None of the refused calls reached the factory.
        assertTrue(opened.isEmpty())
    }

    @Test
    fun unauthorisedEndsTheSessionExceptOnSignIn() {
        // On the sign-in path a 401 is only a Rejected carrying 401; on "me" it becomes Session
        // and clears the token.
        val client = api(status = 401).apply { token = "t1" }
        assertEquals(401, assertThrows(AccountFailure.Rejected::class.java) { client.request("auth/mobile/login", "POST") }.status)
        client.token = "t2"
        assertThrows(AccountFailure.Session::class.java) { client.request("me") }
        assertNull(client.token)
        // 503 maps to Unavailable, while 404 stays a Rejected that keeps its status.
        assertThrows(AccountFailure.Unavailable::class.java) { api(status = 503).request("me") }
        assertEquals(404, assertThrows(AccountFailure.Rejected::class.java) { api(status = 404).request("me") }.status)
        // A fresh client with no token and an offline factory makes paymentMethods throw
        // IllegalStateException, not AccountFailure.Network.
        assertThrows(IllegalStateException::class.java) { api().paymentMethods() }
    }
}
