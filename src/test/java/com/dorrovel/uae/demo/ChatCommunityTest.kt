/*
 * Drives the live support chat and the community screen through MainActivity against the local
 * account server, each time after signing in a newly registered account. It then checks the chat
 * and community clients' own input rules with a client that cannot connect. The UI tests find
 * controls by their visible English or Bengali labels through the AppRule helpers, so changing any
 * of those strings breaks them.
 */
package com.dorrovel.uae.demo

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import com.dorrovel.uae.demo.community.CommunityApi
import com.dorrovel.uae.demo.supportchat.SupportChatApi
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatCommunityTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    /**
     * Each UI test starts here, so each runs with its own fresh account; the community test later
     * looks for this name.
     */
    private fun openSupport(section: String) {
        app.signInNewAccount(name = "Farhan Ali")
        app.click("Support")
        app.click(section)
    }

    @Test
    fun supportChatShowsItsSettingsAndKeepsAConversation() {
        openSupport("Live chat")
        // The welcome text and the two contact buttons must show, while the group button must not.
        app.waitForText("Welcome to DorroVel support.")
        app.onNodeWithText("Open WhatsApp").assertExists()
        app.onNodeWithText("Call Hotline").assertExists()
        app.onNodeWithText("WhatsApp Group").assertDoesNotExist()
        app.click("Chat with Assistant")
        app.waitForText("OPEN: Hello! How can we help you today?")
        app.click("Request Human Support")
        app.waitForText("Private Conversation")
        app.waitForText("Support Assistant")
        app.type("Message", "Where is my card?")
        app.click("Send Securely")
        app.waitForText("Where is my card?")
        app.type("Message", "It was posted in May.")
        app.click("Send Securely")
        app.waitForText("It was posted in May.")
        // Every sent message is labelled You, so two labels mean both messages were kept and
        // neither replaced the other.
        assertEquals(2, app.onAllNodesWithText("You").fetchSemanticsNodes().size)
        // Nothing but control characters is cleaned away to nothing and not sent.
        app.type("Message", "\u0007\u0007")
        app.click("Send Securely")
        app.waitForIdle()
        assertEquals(2, app.onAllNodesWithText("You").fetchSemanticsNodes().size)
    }

    @Test
    fun communityOpensSwitchesLanguageAndPostsAMessage() {
        openSupport("Community")
        app.click("Open Community")
        app.waitForText("UAE Preview Community")
        app.onNodeWithText("Welcome, preview customers.").assertExists()
        // index 1 takes the second enabled clickable "বাংলা" control in the tree.
        app.click("বাংলা", index = 1)
        app.waitForText("ইউএই প্রিভিউ কমিউনিটি")
        // nanoTime makes the text unique among messages already on the shared server, so the wait
        // cannot match an older post.
        val message = "Hello from Dubai ${System.nanoTime()}"
        // Field and button labels are now Bengali, so they are found by their Bengali text.
        app.type("ভেরিফাইড গ্রাহক মেসেজ", message)
        app.click("ভেরিফাইড মেসেজ পাঠান")
        app.waitForText(message)
        app.onNodeWithText("মেসেজ পাঠানো হয়েছে।").assertExists()
        // The posted message is shown with the account's name from registration.
        assertTrue(app.onAllNodesWithText("Farhan Ali").fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun clientsCheckTheirInputBeforeAnyRequest() {
        // cleanText trims the ends and drops control characters other than tab and newline (here
        // NUL, ESC and BEL), while keeping inner whitespace.
        assertEquals("Hi\tthere\nfriend", SupportChatApi.cleanText("  Hi\u0000\tthere\u001b\nfriend \u0007", 2000))
        // The second argument caps the length: "abcdef" with 3 gives "abc".
        assertEquals("abc", SupportChatApi.cleanText("abcdef", 3))
        assertEquals("", SupportChatApi.cleanText(" \u0007 ", 2000))
        // Any request that reaches this client throws IOException, so an IllegalArgumentException
        // below shows the check ran before any connection.
        val offline = AccountApi { throw IOException("offline") }
        val chat = SupportChatApi(offline)
        assertThrows(IllegalArgumentException::class.java) { chat.messages("not-a-uuid") }
        assertThrows(IllegalArgumentException::class.java) { chat.sendMessage("123e4567-e89b-12d3-a456-426614174000", "   ") }
        // 2001 characters is one over 2000; sendMessage refuses it instead of cutting it short the
        // way cleanText does.
        assertThrows(IllegalArgumentException::class.java) { chat.sendMessage("123e4567-e89b-12d3-a456-426614174000", "x".repeat(2001)) }
        val community = CommunityApi(offline)
        assertThrows(IllegalArgumentException::class.java) { community.sendMessage("  ", "en") }
        // "fr" is refused, while "bn" passes the checks and fails only at the offline connection.
        assertThrows(IllegalArgumentException::class.java) { community.sendMessage("Hello", "fr") }
        assertThrows(AccountFailure.Network::class.java) { community.sendMessage("Hello", "bn") }
    }
}
