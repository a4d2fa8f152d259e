/*
 * Covers two flows of a newly signed-in account. The first edits the profile name and sees it on
 * the reloaded home page. The second opens a support ticket and adds replies to it. Both work only
 * through the visible labels of the app's forms.
 */
package com.dorrovel.uae.demo

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileSupportTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun theProfileNameIsSavedAndReloaded() {
        app.signInNewAccount()
        app.click("Profile")
        app.waitForText("Edit Profile")
        // A name of only spaces leaves the save button disabled.
        app.type("Full name", "   ")
        app.onNode(hasText("Save profile") and hasClickAction()).assertIsNotEnabled()
        app.type("Full name", "Amina Rahman")
        app.click("Save profile")
        app.waitForText("Profile updated.")
        // The account card on the reloaded home page shows the server's name.
        app.click("Home")
        app.waitForText("Closer to your family")
        // The new name must come back from the server when Home reloads the account.
        app.waitForText("Amina Rahman")
    }

    @Test
    fun aTicketIsOpenedAndTakesReplies() {
        app.signInNewAccount()
        app.click("Support")
        app.type("Subject", "Card not received")
        app.type("Message", "My card has not arrived.")
        app.click("Open ticket")
        // The ticket is listed as a line ending in ": " and its subject, so a substring match is
        // used.
        app.waitForText(": Card not received", substring = true)
        app.type("Reply", "It was due last week.")
        app.click("Send reply")
        app.waitForText("It was due last week.")
        app.type("Reply", "Any news?")
        app.click("Send reply")
        app.waitForText("Any news?")
        // The first reply is still listed after the second, so replies are added rather than
        // replacing each other.
        app.onNodeWithText("It was due last week.").assertExists()
    }
}
