/*
 * Checks that the app opens on the sign-in form with its mobile field and both extra actions.
 * Clicking the Bengali label then swaps the heading, field and button to Bengali, with an English
 * switch offered back.
 */
package com.dorrovel.uae.demo

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheSignInFormAndSwitchesToBengali() {
        app.onNodeWithText("Sign in with your UAE mobile").assertExists()
        // Matching the label together with a set-text action picks the editable field, not a plain
        // text node.
        app.onNode(hasText("Mobile number") and hasSetTextAction()).assertExists()
        app.onNode(hasText("Create preview account") and hasClickAction()).assertExists()
        app.onNode(hasText("Developer sign-in") and hasClickAction()).assertExists()
        app.click("বাংলা")
        app.onNodeWithText("ইউএই মোবাইল নম্বর দিয়ে সাইন ইন করুন").assertExists()
        app.onNode(hasText("মোবাইল নম্বর") and hasSetTextAction()).assertExists()
        app.onNode(hasText("সাইন ইন") and hasClickAction()).assertExists()
        app.onNodeWithText("English").assertExists()
    }
}
