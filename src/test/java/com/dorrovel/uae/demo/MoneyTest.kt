/*
 * Exercises the money screens against the local account server. It saves beneficiaries for a
 * wallet provider and for a bank, sends money and reads the snapshot on its history entry, and
 * submits a deposit only after an acceptable receipt image is picked. Radio buttons are found
 * because they have a Selected property and are chosen by position, so their order on each screen
 * matters. The last test calls PremiumCatalog.statusLabel directly, without the UI.
 */
package com.dorrovel.uae.demo

import android.content.ClipboardManager
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MoneyTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    /**
     * Takes the index-th node that has a Selected property in tree order; scrolling first lets the
     * click reach items off screen.
     */
    private fun radio(index: Int) = app.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected))[index].performScrollTo().performClick()

    /**
     * Joins the Text entries of the single node containing prefix, to read a value the test did
     * not enter; it fails if no node or several nodes match.
     */
    private fun text(prefix: String) = app.onNodeWithText(prefix, substring = true).fetchSemanticsNode()
        .config[SemanticsProperties.Text].joinToString()

    @Test
    fun beneficiariesAreListedAndAddedForBothKindsOfProvider() {
        app.signInNewAccount()
        app.click("Beneficiaries")
        app.waitForText("No saved beneficiaries yet.")
        app.type("Recipient name", "Karim Mia")
        app.type("Account number • test data only", "01712345678")
        app.click("Save beneficiary")
        // No provider was picked, so the entry is saved with the provider already selected; saved
        // lines read name · provider · account.
        app.waitForText("Karim Mia · bKash · 01712345678")

        // The fifth radio switches to the bank provider and shows a bank list, and the sixth picks
        // the bank named in the next entry.
        radio(4)
        app.waitForText("Sonali Bank")
        radio(5)
        app.type("Recipient name", "Salma Begum")
        app.type("Account number • test data only", "1234567890")
        app.click("Save beneficiary")
        app.waitForText("Salma Begum · Bank · 1234567890 · Sonali Bank")
        // The earlier wallet entry is still listed after the bank one is added.
        app.onNodeWithText("Karim Mia · bKash · 01712345678").assertExists()
    }

    @Test
    fun sendingMoneyLandsOnItsHistoryWithTheSnapshots() {
        val mobile = newMobile()
        // The beneficiary is made through the API before sign-in, so the send screen lists it at
        // once; bank is empty for a wallet provider.
        registeredAccount(mobile).request(
            "beneficiaries", "POST",
            JSONObject().put("name", "Karim Mia").put("account", "01712345678").put("provider", "bKash").put("bank", ""),
        )
        app.signIn(mobile)
        app.click("Send money")
        app.waitForText("Karim Mia · bKash · 01712345678")
        radio(0)
        app.type("Amount (AED)", "100")
        app.click("Send")
        // 100 AED at rate 32.85 gives 3285.00 BDT; the 5.00 AED fee checked below is not taken off
        // this amount.
        app.waitForText("3285.00 BDT")
        app.onNodeWithText("Send-money history").assertExists()
        app.onNodeWithText("100.00 AED").assertExists()
        app.onNodeWithText("pending").assertExists()
        app.onNodeWithText("Rate: 32.85 BDT").assertExists()
        app.onNodeWithText("Receiver Name: Karim Mia").assertExists()
        app.onNodeWithText("Fee: 5.00 AED").assertExists()
        app.onNodeWithText("(UAE)", substring = true).assertExists()

        // The shown id is read before copying so the clipboard text can be compared with it.
        val id = text("Transaction ID: ").removePrefix("Transaction ID: ")
        app.click("Copy")
        app.waitForText("Transaction ID copied")
        assertEquals(id, app.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        // The toggle expands to show a request id and relabels itself; hiding brings back the "+"
        // label.
        app.click("Fee Details +")
        app.waitForText("Request ID: ", substring = true)
        app.click("Hide Details -")
        app.waitForText("Fee Details +")
    }

    @Test
    fun depositNeedsAnImageReceiptAndLandsOnItsHistory() {
        app.signInNewAccount()
        app.click("Deposit")
        app.type("Amount (AED)", "250")
        radio(0)
        // An amount and a method are not enough: submitting without a receipt asks for a photo.
        app.click("Submit deposit")
        app.waitForText("Select receipt photo")

        app.click("Choose receipt photo")
        // A text file is refused by type, then a PNG one byte over 5 MB (5 × 1024 × 1024 + 1) by
        // size, before the small PNG is taken.
        app.pick(TestDocuments.add("receipt.txt", "text/plain", "paid".toByteArray()))
        app.waitForText("Select JPG, PNG or WEBP only")
        app.click("Choose receipt photo")
        app.pick(TestDocuments.add("huge.png", "image/png", ByteArray(5 * 1024 * 1024 + 1)))
        app.waitForText("Image must be 5 MB or smaller")
        app.click("Choose receipt photo")
        app.pick(TestDocuments.add("receipt.png", "image/png", PNG))
        app.click("Submit deposit")
        app.waitForText("Deposit history")
        app.waitForText("250.00 AED")
        app.onNodeWithText("under review").assertExists()
        // The next deposit starts without the earlier receipt.
        app.click("Home")
        app.click("Deposit")
        app.waitForText("Choose receipt photo")
    }

    @Test
    fun statusLabelsInBothLanguages() {
        // English turns under_review into "under review" and marks successful as staging; in
        // Bengali an unknown status such as on_hold gets a generic unknown-status label.
        assertEquals("under review", PremiumCatalog.statusLabel("under_review", false))
        assertEquals("Successful (Staging)", PremiumCatalog.statusLabel("successful", false))
        assertEquals("সফল (স্টেজিং)", PremiumCatalog.statusLabel("successful", true))
        assertEquals("পর্যালোচনাধীন", PremiumCatalog.statusLabel("under_review", true))
        assertEquals("অজানা অবস্থা", PremiumCatalog.statusLabel("on_hold", true))
    }
}
