/*
 * Tests registration through the form against the local account server, and tests the private
 * encodeDocument check of PremiumAppRegistration by reflection. fillForm enters the four text
 * fields, while chooseId and consent work the document-type radios and the consent toggle by
 * position. Documents come from TestDocuments through the activity's picker. The failure test
 * refills the form before each retry and ends by creating the account, which shows that the
 * earlier attempts left the mobile unused.
 */
package com.dorrovel.uae.demo

import android.content.Context
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.lang.reflect.InvocationTargetException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RegistrationTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    private fun fillForm(mobile: String, confirm: String = "newpass1") {
        app.type("Legal name", "Nadia Karim")
        // The field takes a local number: a mobile "+9715…" is typed as "05…".
        app.type("Mobile (+971)", "0" + mobile.removePrefix("+971"))
        app.type("Password", "newpass1")
        app.type("Confirm password", confirm)
    }

    /**
     * The second Selected node is the ID choice, which brings the front and back pickers used
     * below.
     */
    private fun chooseId() = app.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected))[1].performScrollTo().performClick()

    /**
     * Assumes the form has exactly one toggleable node, since onNode fails on several.
     */
    private fun consent() = app.onNode(isToggleable()).performScrollTo().performClick()

    @Test
    fun aNewUserRegistersWithIdFrontAndBackThenSignsIn() {
        StubServer.ensure()
        val mobile = newMobile()
        app.click("Create preview account")
        fillForm(mobile)
        chooseId()
        app.click("ID front: choose file")
        app.pick(TestDocuments.add("front.png", "image/png", PNG))
        app.click("ID back: choose file")
        app.pick(TestDocuments.add("back.jpg", "image/jpeg", byteArrayOf(-1, -40, -1, 1, 2)))
        consent()
        app.click("Create account")
        app.waitForText("Preview account created. Please sign in.")
        // After success the sign-in form already holds the new mobile in international form, so
        // only the password is typed.
        app.onNode(hasText("Mobile number") and hasSetTextAction() and hasText(mobile)).assertExists()
        app.type("Password", "newpass1")
        app.click("Sign in")
        app.waitForText("Sample: $mobile")
    }

    @Test
    fun aBadDocumentOrMismatchedPasswordsCreateNothing() {
        StubServer.ensure()
        val mobile = newMobile()
        app.click("Create preview account")
        fillForm(mobile)
        consent()
        // Without chooseId the passport slot is used.
        app.click("Passport: choose file")
        app.pick(TestDocuments.add("notes.txt", "text/plain", "hello".toByteArray()))
        app.click("Create account")
        app.waitForText("Unsupported file format")

        fillForm(mobile)
        // Once a file is picked the button reads "selected"; choosing again replaces the file.
        app.click("Passport: selected")
        // A zero-byte image is refused as empty.
        app.pick(TestDocuments.add("empty.png", "image/png", ByteArray(0)))
        app.click("Create account")
        app.waitForText("Empty document")

        // Mismatched passwords get past the form and come back as a 400 rejection.
        fillForm(mobile, confirm = "otherpass")
        app.click("Passport: selected")
        app.pick(TestDocuments.add("passport.png", "image/png", PNG))
        app.click("Create account")
        app.waitForText("Account request was rejected (400).")
        // A direct sign-in then gets 401, showing that no account exists yet for this mobile.
        val login = JSONObject().put("mobile", mobile).put("password", "newpass1")
        val refused = assertThrows(AccountFailure.Rejected::class.java) { AccountApi().request("auth/mobile/login", "POST", login) }
        assertEquals(401, refused.status)

        // With the passport alone and matching passwords the account is created.
        fillForm(mobile)
        // fillForm resets only the text fields, so the passport picked last and the earlier
        // consent still stand.
        app.click("Create account")
        app.waitForText("Preview account created. Please sign in.")
    }

    @Test
    fun encodeDocumentChecksTypeSizeAndApproval() {
        // encodeDocument is private on the PremiumAppRegistration object, so it is called by
        // reflection with the object as receiver, and its errors arrive wrapped in
        // InvocationTargetException.
        val encode = PremiumAppRegistration::class.java
            .getDeclaredMethod("encodeDocument", Context::class.java, Uri::class.java, String::class.java)
            .apply { isAccessible = true }
        val context = RuntimeEnvironment.getApplication()
        // Returns the message of the exception thrown inside encodeDocument.
        fun failure(uri: Uri, slot: String = "passport") = assertThrows(InvocationTargetException::class.java) {
            encode.invoke(PremiumAppRegistration, context, uri, slot)
        }.targetException.message

        val limit = 5 * 1024 * 1024
        // Exactly 5 MB passes, and the result carries the slot and MIME type that were given.
        val encoded = encode.invoke(PremiumAppRegistration, context, TestDocuments.add("max.png", "image/png", ByteArray(limit) { 7 }), "id_front") as JSONObject
        assertEquals("id_front", encoded.getString("slot"))
        assertEquals("image/png", encoded.getString("mime"))
        // One byte over the limit fails on size.
        assertEquals("Maximum file size 5 MB", failure(TestDocuments.add("big.png", "image/png", ByteArray(limit + 1))))
        // A PDF is refused by its type.
        assertEquals("Only approved preview files accepted", failure(TestDocuments.add("scan.pdf", "application/pdf", "%PDF-1.4".toByteArray())))
        // A name never added to TestDocuments has no type there, which gives the unknown-format
        // error.
        assertEquals("Unknown file format", failure(Uri.parse("content://test.docs/missing")))
    }
}
