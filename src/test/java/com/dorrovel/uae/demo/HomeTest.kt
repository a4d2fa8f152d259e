/*
 * Checks the home page of a newly signed-in account: the services notice, the account card and its
 * copyable preview reference, provider rates, payment methods, a round trip to Bengali, and
 * opening a provider. Rates and payment methods come from the local account server, so the
 * expected texts follow its data.
 */
package com.dorrovel.uae.demo

import android.content.ClipboardManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun homeShowsTheAccountCardRatesAndPaymentMethods() {
        val mobile = app.signInNewAccount(name = "Rahim Uddin")
        app.onNodeWithText("Financial services are currently disabled").assertExists()
        app.onNodeWithText("Rahim Uddin").assertExists()
        app.onNodeWithText("Sample: $mobile").assertExists()
        app.onNodeWithText("GM-C", substring = true).assertExists()
        app.onNodeWithContentDescription("Sample QR - Not for payment").assertExists()
        // Copying puts a reference of the form TEST-C followed by digits on the clipboard.
        app.click("Copy Preview Reference")
        val clipboard = app.activity.getSystemService(ClipboardManager::class.java)!!
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.matches(Regex("TEST-C[0-9]+")))

        // One provider on the server has rate 32.85 and another has none, so both rate-line forms
        // appear.
        app.onNodeWithText("1 AED = 32.85 BDT").assertExists()
        app.onNodeWithText("No rate set").assertExists()
        // Each payment-method line joins name, country and currency, and ends by saying whether a
        // logo is set.
        app.onNodeWithText("BOTIM Money · AE · AED · logo").assertExists()
        app.onNodeWithText("e& money · AE · AED · no logo").assertExists()
        app.click("বাংলা")
        app.onNodeWithText("আপনার পরিবারের কাছে").assertExists()
        app.onNodeWithText("আর্থিক সেবা এখনো বন্ধ রয়েছে").assertExists()
        app.click("English")

        // Tapping a provider tile leads to the beneficiaries page.
        app.click("Nagad")
        app.waitForText("Saved beneficiaries")
    }
}
