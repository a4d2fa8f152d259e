package com.dorrovel.uae.demo

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import java.io.ByteArrayOutputStream
import kotlin.Result
import kotlin.jvm.functions.Function3
import org.json.JSONArray
import org.json.JSONObject

/**
 * The panel holds the screen's state holders, the request runner, preferences and the API. It is
 * used as a three-argument function through Function3.
 */
internal class PremiumAppPanel(
    internal val phaseDelegate: MutableState<String>,
    internal val scroll: ScrollState,
    internal val signedInDelegate: MutableState<Boolean>,
    internal val bnDelegate: MutableState<Boolean>,
    internal val busyDelegate: MutableState<Boolean>,
    internal val run: (() -> String, (Result<String>) -> Unit) -> Unit,
    internal val loginPrefs: SharedPreferences,
    internal val api: AccountApi,
    internal val noticeDelegate: MutableState<String>,
    internal val nameDelegate: MutableState<String>,
    internal val mobileDelegate: MutableState<String>,
    internal val emailDelegate: MutableState<String>,
    internal val registrationFixtureDelegate: MutableState<String>,
    internal val registrationPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    internal val registrationDocumentDelegate: MutableState<Uri?>,
    internal val passwordDelegate: MutableState<String>,
    internal val showRegistrationPasswordDelegate: MutableState<Boolean>,
    internal val confirmPasswordDelegate: MutableState<String>,
    internal val showConfirmPasswordDelegate: MutableState<Boolean>,
    internal val sampleConsentDelegate: MutableState<Boolean>,
    internal val customerInfoDelegate: MutableState<JSONObject>,
    internal val bankLogosDelegate: MutableState<Map<String, ByteArray>>,
    internal val challengeDelegate: MutableState<String>,
    internal val otpDelegate: MutableState<String>,
    internal val syntheticCodeDelegate: MutableState<String>,
    internal val devStateDelegate: MutableState<JSONObject>,
    internal val pageDelegate: MutableState<String>,
    internal val rowsDelegate: MutableState<JSONArray>,
    internal val methodsDelegate: MutableState<JSONArray>,
    internal val devAccountsDelegate: MutableState<JSONArray>,
    internal val banksDelegate: MutableState<JSONArray>,
    internal val overviewDelegate: MutableState<JSONObject>,
    internal val accountDelegate: MutableState<String>,
    internal val bankDelegate: MutableState<String>,
    internal val subjectDelegate: MutableState<String>,
    internal val messageDelegate: MutableState<String>,
    internal val amountDelegate: MutableState<String>,
    internal val selectedDelegate: MutableState<String>,
    internal val ticketDelegate: MutableState<String>,
    internal val keyDelegate: MutableState<String>,
    internal val providerRatesDelegate: MutableState<JSONArray>,
    internal val historyKindDelegate: MutableState<String>,
    internal val clipboard: ClipboardManager,
    internal val providerDelegate: MutableState<String>,
) : Function3<Any?, Any?, Any?, Unit>

/** Uploads the chosen receipt photo with the deposit request, then opens the deposit history. */
private fun submitDeposit(
    amountDelegate: MutableState<String>, selectedDelegate: MutableState<String>, keyDelegate: MutableState<String>,
    receiptUriDelegate: MutableState<Uri?>, context: Context, api: AccountApi, historyKindDelegate: MutableState<String>,
    rowsDelegate: MutableState<JSONArray>, pageDelegate: MutableState<String>, ticketDelegate: MutableState<String>,
    customerInfoDelegate: MutableState<JSONObject>, overviewDelegate: MutableState<JSONObject>,
    methodsDelegate: MutableState<JSONArray>, providerRatesDelegate: MutableState<JSONArray>,
    devStateDelegate: MutableState<JSONObject>, bankLogosDelegate: MutableState<Map<String, ByteArray>>,
    run: (() -> String, (Result<String>) -> Unit) -> Unit, busyDelegate: MutableState<Boolean>,
    noticeDelegate: MutableState<String>, loginPrefs: SharedPreferences, confirmPasswordDelegate: MutableState<String>,
    sampleConsentDelegate: MutableState<Boolean>, mobileDelegate: MutableState<String>,
    challengeDelegate: MutableState<String>, otpDelegate: MutableState<String>,
    syntheticCodeDelegate: MutableState<String>, signedInDelegate: MutableState<Boolean>,
    phaseDelegate: MutableState<String>, devAccountsDelegate: MutableState<JSONArray>,
    banksDelegate: MutableState<JSONArray>, nameDelegate: MutableState<String>, emailDelegate: MutableState<String>,
    passwordDelegate: MutableState<String>, accountDelegate: MutableState<String>, bankDelegate: MutableState<String>,
    subjectDelegate: MutableState<String>, messageDelegate: MutableState<String>, bnDelegate: MutableState<Boolean>,
) {
    // Both keys come from the same keyDelegate value with different prefixes. A key of "abc" gives
    // "synthetic:abc" as the receipt fixture key and "deposit-abc" as the idempotency key.
    val payload = JSONObject()
        .put("amountAed", amountDelegate.value)
        .put("paymentMethodId", selectedDelegate.value)
        .put("receiptFixtureKey", "synthetic:" + keyDelegate.value)
        .put("idempotencyKey", "deposit-" + keyDelegate.value)
    // The chosen receipt is read here, before the request block, so the block uses the value held
    // at submit time. The missing-photo check further down only runs once the block itself runs.
    val chosenReceipt = receiptUri(receiptUriDelegate)
    // premiumAppCall receives the request block and a trailing block. The trailing block clears
    // the form and moves to History.
    premiumAppCall(
        run, busyDelegate, noticeDelegate, loginPrefs, api, customerInfoDelegate, bankLogosDelegate,
        confirmPasswordDelegate, sampleConsentDelegate, mobileDelegate, challengeDelegate, otpDelegate,
        syntheticCodeDelegate, devStateDelegate, signedInDelegate, phaseDelegate, pageDelegate, rowsDelegate,
        methodsDelegate, devAccountsDelegate, banksDelegate, overviewDelegate, nameDelegate, emailDelegate,
        passwordDelegate, accountDelegate, bankDelegate, subjectDelegate, messageDelegate, amountDelegate,
        selectedDelegate, ticketDelegate, keyDelegate, bnDelegate,
        {
            // checkNotNull throws IllegalStateException with this message. It fires inside the
            // request block, not when submitDeposit is called, so a missing photo fails the call
            // rather than stopping payload building.
            val uri = checkNotNull(chosenReceipt) { "Select receipt photo" }
            // openInputStream can return null, which becomes the "Unable to open receipt image"
            // error. use closes the stream on every exit, including the size error thrown from
            // inside the loop.
            val bytes = context.contentResolver.openInputStream(uri)?.use { input ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(1024)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    // Receipts are capped at 5 MB before encoding.
                    if (out.size() + count > 5 * 1024 * 1024) error("Receipt image too large")
                    // The size check runs before each write, so out never holds more than 5 * 1024
                    // * 1024 = 5,242,880 bytes. A file of exactly that size is accepted; one more
                    // byte fails.
                    out.write(buffer, 0, count)
                }
                out.toByteArray()
            } ?: error("Unable to open receipt image")
            // NO_WRAP keeps the Base64 text on one line. Encoding grows the data by about 4/3, so
            // a 5,242,880-byte receipt becomes 6,990,508 characters in the JSON body.
            payload.put("receiptImage", Base64.encodeToString(bytes, Base64.NO_WRAP))
            api.request("deposit-requests/gallery", "POST", payload)
        },
    ) {
        // Amount and selection are cleared before navigating, so returning to the form starts
        // empty. The key is left as it is.
        amountDelegate.value = ""
        selectedDelegate.value = ""
        // The history kind is set before premiumAppNavigate, which is passed historyKindDelegate.
        // This way the History page gets "deposit-requests".
        historyKindDelegate.value = "deposit-requests"
        premiumAppNavigate(
            rowsDelegate, pageDelegate, selectedDelegate, amountDelegate, keyDelegate, ticketDelegate,
            customerInfoDelegate, overviewDelegate, methodsDelegate, providerRatesDelegate, api, devStateDelegate,
            bankLogosDelegate, run, busyDelegate, noticeDelegate, loginPrefs, confirmPasswordDelegate,
            sampleConsentDelegate, mobileDelegate, challengeDelegate, otpDelegate, syntheticCodeDelegate,
            signedInDelegate, phaseDelegate, devAccountsDelegate, banksDelegate, nameDelegate, emailDelegate,
            passwordDelegate, accountDelegate, bankDelegate, subjectDelegate, messageDelegate, bnDelegate,
            historyKindDelegate, "History",
        )
    }
}

/** Submits a send-money request to the selected beneficiary, then opens the send-money history. */
private fun submitSendMoney(
    amountDelegate: MutableState<String>, selectedDelegate: MutableState<String>, keyDelegate: MutableState<String>,
    api: AccountApi, historyKindDelegate: MutableState<String>, rowsDelegate: MutableState<JSONArray>,
    pageDelegate: MutableState<String>, ticketDelegate: MutableState<String>,
    customerInfoDelegate: MutableState<JSONObject>, overviewDelegate: MutableState<JSONObject>,
    methodsDelegate: MutableState<JSONArray>, providerRatesDelegate: MutableState<JSONArray>,
    devStateDelegate: MutableState<JSONObject>, bankLogosDelegate: MutableState<Map<String, ByteArray>>,
    run: (() -> String, (Result<String>) -> Unit) -> Unit, busyDelegate: MutableState<Boolean>,
    noticeDelegate: MutableState<String>, loginPrefs: SharedPreferences, confirmPasswordDelegate: MutableState<String>,
    sampleConsentDelegate: MutableState<Boolean>, mobileDelegate: MutableState<String>,
    challengeDelegate: MutableState<String>, otpDelegate: MutableState<String>,
    syntheticCodeDelegate: MutableState<String>, signedInDelegate: MutableState<Boolean>,
    phaseDelegate: MutableState<String>, devAccountsDelegate: MutableState<JSONArray>,
    banksDelegate: MutableState<JSONArray>, nameDelegate: MutableState<String>, emailDelegate: MutableState<String>,
    passwordDelegate: MutableState<String>, accountDelegate: MutableState<String>, bankDelegate: MutableState<String>,
    subjectDelegate: MutableState<String>, messageDelegate: MutableState<String>, bnDelegate: MutableState<Boolean>,
) {
    // This idempotency key uses the "synthetic:" prefix, while the deposit path uses "deposit-".
    // The same keyDelegate value therefore gives different keys on the two paths.
    val payload = JSONObject()
        .put("amountAed", amountDelegate.value)
        .put("beneficiaryId", selectedDelegate.value)
        .put("idempotencyKey", "synthetic:" + keyDelegate.value)
    premiumAppCall(
        run, busyDelegate, noticeDelegate, loginPrefs, api, customerInfoDelegate, bankLogosDelegate,
        confirmPasswordDelegate, sampleConsentDelegate, mobileDelegate, challengeDelegate, otpDelegate,
        syntheticCodeDelegate, devStateDelegate, signedInDelegate, phaseDelegate, pageDelegate, rowsDelegate,
        methodsDelegate, devAccountsDelegate, banksDelegate, overviewDelegate, nameDelegate, emailDelegate,
        passwordDelegate, accountDelegate, bankDelegate, subjectDelegate, messageDelegate, amountDelegate,
        selectedDelegate, ticketDelegate, keyDelegate, bnDelegate,
        { api.request("send-money-requests", "POST", payload) },
    ) {
        amountDelegate.value = ""
        selectedDelegate.value = ""
        // Set before premiumAppNavigate for the same reason as in submitDeposit, here selecting
        // "send-money-requests".
        historyKindDelegate.value = "send-money-requests"
        premiumAppNavigate(
            rowsDelegate, pageDelegate, selectedDelegate, amountDelegate, keyDelegate, ticketDelegate,
            customerInfoDelegate, overviewDelegate, methodsDelegate, providerRatesDelegate, api, devStateDelegate,
            bankLogosDelegate, run, busyDelegate, noticeDelegate, loginPrefs, confirmPasswordDelegate,
            sampleConsentDelegate, mobileDelegate, challengeDelegate, otpDelegate, syntheticCodeDelegate,
            signedInDelegate, phaseDelegate, devAccountsDelegate, banksDelegate, nameDelegate, emailDelegate,
            passwordDelegate, accountDelegate, bankDelegate, subjectDelegate, messageDelegate, bnDelegate,
            historyKindDelegate, "History",
        )
    }
}

/** Opens the history page for the given request kind unless a request is in flight. */
private fun openHistory(
    route: String, busyDelegate: MutableState<Boolean>, historyKindDelegate: MutableState<String>,
    rowsDelegate: MutableState<JSONArray>, pageDelegate: MutableState<String>, selectedDelegate: MutableState<String>,
    amountDelegate: MutableState<String>, keyDelegate: MutableState<String>, ticketDelegate: MutableState<String>,
    customerInfoDelegate: MutableState<JSONObject>, overviewDelegate: MutableState<JSONObject>,
    methodsDelegate: MutableState<JSONArray>, providerRatesDelegate: MutableState<JSONArray>, api: AccountApi,
    devStateDelegate: MutableState<JSONObject>, bankLogosDelegate: MutableState<Map<String, ByteArray>>,
    run: (() -> String, (Result<String>) -> Unit) -> Unit, noticeDelegate: MutableState<String>,
    loginPrefs: SharedPreferences, confirmPasswordDelegate: MutableState<String>,
    sampleConsentDelegate: MutableState<Boolean>, mobileDelegate: MutableState<String>,
    challengeDelegate: MutableState<String>, otpDelegate: MutableState<String>,
    syntheticCodeDelegate: MutableState<String>, signedInDelegate: MutableState<Boolean>,
    phaseDelegate: MutableState<String>, devAccountsDelegate: MutableState<JSONArray>,
    banksDelegate: MutableState<JSONArray>, nameDelegate: MutableState<String>, emailDelegate: MutableState<String>,
    passwordDelegate: MutableState<String>, accountDelegate: MutableState<String>, bankDelegate: MutableState<String>,
    subjectDelegate: MutableState<String>, messageDelegate: MutableState<String>, bnDelegate: MutableState<Boolean>,
) {
    // While a request is in flight the call does nothing at all. Neither the history kind nor the
    // page changes.
    if (!busyDelegate.value) {
        historyKindDelegate.value = route
        premiumAppNavigate(
            rowsDelegate, pageDelegate, selectedDelegate, amountDelegate, keyDelegate, ticketDelegate,
            customerInfoDelegate, overviewDelegate, methodsDelegate, providerRatesDelegate, api, devStateDelegate,
            bankLogosDelegate, run, busyDelegate, noticeDelegate, loginPrefs, confirmPasswordDelegate,
            sampleConsentDelegate, mobileDelegate, challengeDelegate, otpDelegate, syntheticCodeDelegate,
            signedInDelegate, phaseDelegate, devAccountsDelegate, banksDelegate, nameDelegate, emailDelegate,
            passwordDelegate, accountDelegate, bankDelegate, subjectDelegate, messageDelegate, bnDelegate,
            historyKindDelegate, "History",
        )
    }
}

/** Returns the server value only when it is suitable for display. */
internal fun JSONObject.value(k: String) = optString(k, "").takeIf { it.isNotBlank() && it != "null" } ?: "Unavailable"

/**
 * These accessors only read or write the MutableState they are given and keep nothing themselves.
 */
internal fun isExpanded(expanded: MutableState<Boolean>): Boolean = expanded.value
internal fun setExpanded(expanded: MutableState<Boolean>, nextValue: Boolean) { expanded.value = nextValue }
internal fun supportSection(supportSection: MutableState<String>): String = supportSection.value
private fun setSupportSection(supportSection: MutableState<String>, nextValue: String) { supportSection.value = nextValue }
/** Posts the reply to the ticket and returns the refreshed reply thread. */
private fun postSupportReply(api: AccountApi, body: JSONObject, ticket: MutableState<String>): String { api.request("support/${ticket.value}/replies", "POST", body); return api.request("support/${ticket.value}/replies") }
internal fun profilePhoto(profilePhoto: MutableState<Uri?>): Uri? = profilePhoto.value
private fun setProfilePhoto(profilePhoto: MutableState<Uri?>, value: Uri?) { profilePhoto.value = value }
private fun profileMenu(profileMenu: MutableState<String>): String = profileMenu.value
private fun setProfileMenu(profileMenu: MutableState<String>, nextValue: String) { profileMenu.value = nextValue }
