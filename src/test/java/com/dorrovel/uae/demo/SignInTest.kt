/*
 * Drives MainActivity's Compose sign-in flows under Robolectric and checks the outcome on screen
 * and in shared preferences. Each test starts from a fresh mobile passed to registeredAccount.
 * signInElsewhere posts a separate login through AccountApi, which per its comment voids the app's
 * token, so the last test can provoke an expired session at a chosen moment.
 */
package com.dorrovel.uae.demo

import android.content.Context
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    /** Signs the account in elsewhere: the server then no longer honours the app's token. */
    private fun signInElsewhere(mobile: String) {
        AccountApi().request("auth/mobile/login", "POST", JSONObject().put("mobile", mobile).put("password", "secret123"))
    }

    @Test
    fun mobileSignInTakesTheLocalFormAndLoadsHome() {
        val mobile = newMobile()
        registeredAccount(mobile)
        val local = mobile.removePrefix("+971")
        // The mobile is typed in local form, e.g. +971501234567 gives local 501234567, typed as
        // "050 123-4567" from take(2)="50", substring(2, 5)="123" and substring(5)="4567".
        app.signIn("0${local.take(2)} ${local.substring(2, 5)}-${local.substring(5)}")
        val prefs = app.activity.getSharedPreferences("secure_login", Context.MODE_PRIVATE)
        // The stored value is the full +971 form, so the spaced local input must have been
        // normalised before saving.
        assertEquals(mobile, prefs.getString("last_mobile", null))
        app.waitForText("Sample: $mobile")
    }

    @Test
    fun wrongPasswordShowsTheRejectionAndClearsIt() {
        val mobile = newMobile()
        registeredAccount(mobile)
        app.type("Mobile number", mobile)
        app.type("Password", "not-the-password")
        app.click("Sign in")
        app.waitForText("Account request was rejected (401).")
        // After a rejection the button stays disabled and the mobile field is still shown, so the
        // form is not left.
        app.onNode(hasText("Sign in") and hasClickAction()).assertIsNotEnabled()
        app.onNode(hasText("Mobile number") and hasSetTextAction()).assertExists()
    }

    @Test
    fun developerSignInSendsTheMobileOnlyTrimmed() {
        val mobile = newMobile()
        registeredAccount(mobile)
        app.click("Developer sign-in")
        // No +971 normalisation on this way in: the local form is not the account's mobile.
        app.type("Mobile number", "0" + mobile.removePrefix("+971"))
        app.type("Password", "secret123")
        app.click("Sign in")
        app.waitForText("Account request was rejected (401).")
        // The full form with spaces around it still signs in, since only trimming is applied here.
        app.type("Mobile number", "  $mobile ")
        app.type("Password", "secret123")
        app.click("Sign in")
        app.waitForText("Sample: $mobile")
    }

    @Test
    fun anExpiredSessionReturnsToSignInFromCallAndFromTheSupportScreens() {
        val mobile = app.signInNewAccount()
        // Voiding the token after signing in makes the next server call from Deposit history fail.
        signInElsewhere(mobile)
        app.click("Deposit history")
        app.waitForText("Your session has expired. Please sign in again.")
        app.onNode(hasText("Sign in") and hasClickAction()).assertExists()

        app.signIn(mobile)
        app.click("Support")
        app.click("Live chat")
        app.waitForText("Welcome to DorroVel support.")
        // Voiding the token again while chat is open checks the Refresh path separately from the
        // first one.
        signInElsewhere(mobile)
        app.click("Refresh")
        app.waitForText("Your session has expired. Please sign in again.")
        app.onNode(hasText("Mobile number") and hasSetTextAction()).assertExists()
    }
}
