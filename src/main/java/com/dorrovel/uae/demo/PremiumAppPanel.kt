/*
 * Builds the app panel's screens in Compose over many MutableState holders passed in from outside,
 * and sends the server calls made here through premiumAppCall and the page changes through
 * premiumAppNavigate. premiumAppCall lets one request run at a time by way of the busy holder and
 * turns failures into the notice text. On a session failure it also clears the shared holders and
 * returns to the public sign-in phase. premiumAppNavigate loads what a page needs and only then
 * sets the page holder. The deposit and send-money forms post a JSON payload and then navigate to
 * History with the history kind set to the matching route. The same holders (rows, selected,
 * amount, key) serve several pages, so their meaning depends on the current page and navigation
 * resets them.
 */
package com.dorrovel.uae.demo

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorrovel.uae.demo.community.CommunityScreen
import com.dorrovel.uae.demo.supportchat.SupportChatScreen
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlin.jvm.functions.Function3
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bundles every state holder and callback the screens read or write, so that the panel object
 * itself can be handed over as a padded content lambda. Because it implements Function3, it can be
 * passed where a composable taking PaddingValues is expected. All of the extension functions below
 * reach the shared state through these fields rather than through their own parameters.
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
    internal val publicPassword: MutableState<String>,
    internal val receiptUriDelegate: MutableState<Uri?>,
    internal val receiptErrorDelegate: MutableState<String>,
    internal val receiptPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    internal val selectAccount: (String) -> Unit,
    internal val mobileLogin: () -> Unit,
    internal val devLogin: () -> Unit,
) : Function3<Any?, Any?, Any?, Unit> {
    // Holds the real composable content. invoke only forwards to it, so Screen is where drawing
    // starts.
    private val body: @Composable (PaddingValues) -> Unit = { padding -> Screen(padding) }

    /** Draws the body with the Scaffold's padding, composer and changed flags. */
    override fun invoke(padding: Any?, composer: Any?, changed: Any?) {
        // At runtime a composable (PaddingValues) -> Unit is called with the padding, the current
        // composer and the change flags. Casting body to a three-argument function passes all
        // three through unchanged. Calling body with the padding alone would not give Compose the
        // composer it needs.
        @Suppress("UNCHECKED_CAST")
        (body as Function3<Any?, Any?, Any?, Unit>)(padding, composer, changed)
    }
}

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
    // The same keyDelegate value feeds both the receipt fixture key and the idempotency key, each
    // with its own prefix. Example: key "k1" gives "synthetic:k1" and "deposit-k1". The key
    // changes only when navigation regenerates it.
    val payload = JSONObject()
        .put("amountAed", amountDelegate.value)
        .put("paymentMethodId", selectedDelegate.value)
        .put("receiptFixtureKey", "synthetic:" + keyDelegate.value)
        .put("idempotencyKey", "deposit-" + keyDelegate.value)
    // The receipt is read from its holder before the request starts, so the op uses the photo that
    // was selected when Submit was pressed.
    val chosenReceipt = receiptUri(receiptUriDelegate)
    premiumAppCall(
        run, busyDelegate, noticeDelegate, loginPrefs, api, customerInfoDelegate, bankLogosDelegate,
        confirmPasswordDelegate, sampleConsentDelegate, mobileDelegate, challengeDelegate, otpDelegate,
        syntheticCodeDelegate, devStateDelegate, signedInDelegate, phaseDelegate, pageDelegate, rowsDelegate,
        methodsDelegate, devAccountsDelegate, banksDelegate, overviewDelegate, nameDelegate, emailDelegate,
        passwordDelegate, accountDelegate, bankDelegate, subjectDelegate, messageDelegate, amountDelegate,
        selectedDelegate, ticketDelegate, keyDelegate, bnDelegate,
        {
            // With no receipt chosen, this throws. premiumAppCall then shows "Select receipt
            // photo" as the notice. The Submit button only checks amount and method, so this is
            // where a missing receipt is caught.
            val uri = checkNotNull(chosenReceipt) { "Select receipt photo" }
            // openInputStream can return null for a Uri it cannot open. The elvis below turns that
            // into the "Unable to open receipt image" notice.
            val bytes = context.contentResolver.openInputStream(uri)?.use { input ->
                val out = ByteArrayOutputStream()
                // Copies in 1 KB chunks so the size limit can be checked while reading, before the
                // whole file is in memory.
                val buffer = ByteArray(1024)
                while (true) {
                    val count = input.read(buffer)
                    // A negative count means end of stream. Zero-length reads just loop again.
                    if (count < 0) break
                    // Receipts are capped at 5 MB before encoding.
                    if (out.size() + count > 5 * 1024 * 1024) error("Receipt image too large")
                    out.write(buffer, 0, count)
                }
                out.toByteArray()
            } ?: error("Unable to open receipt image")
            // NO_WRAP keeps the encoded image on one line inside the JSON string field.
            payload.put("receiptImage", Base64.encodeToString(bytes, Base64.NO_WRAP))
            // The op's return value, the raw response text, goes to the success block below. The
            // block does not read it.
            api.request("deposit-requests/gallery", "POST", payload)
        },
    ) {
        // Amount, selection and receipt are cleared before navigating, so returning to the form
        // starts empty. The key is left as it is.
        amountDelegate.value = ""
        // Clearing the selection here keeps the page state in step with the rows that History is
        // about to replace.
        selectedDelegate.value = ""
        receiptUriDelegate.value = null
        // This must be set before premiumAppNavigate, which reads the history kind when it builds
        // its loader. Setting it afterwards would load the previous kind's list.
        historyKindDelegate.value = "deposit-requests"
        // This runs inside premiumAppCall's success callback. It can start a second request only
        // because premiumAppCall resets busy before it calls onSuccess.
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
    // beneficiaryId takes the selected row's id, which BeneficiaryList stores through
    // selectAccount. amountAed is sent as the text the user typed, not as a number.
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
        // Only the amount and selection are cleared here. The history kind is set next, before
        // navigation reads it.
        amountDelegate.value = ""
        selectedDelegate.value = ""
        historyKindDelegate.value = "send-money-requests"
        // Same chaining as the deposit flow: the history load starts from inside the success
        // callback, after busy has been released.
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
    // The busy check comes before the write to historyKind. Without it, a tap during a request
    // would switch the history kind while premiumAppCall refused to load the matching rows.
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
 * These small accessors only read or write one holder's value. They take the holder itself, so
 * callers can pass any MutableState of the right type.
 */
internal fun isExpanded(expanded: MutableState<Boolean>): Boolean = expanded.value
internal fun setExpanded(expanded: MutableState<Boolean>, nextValue: Boolean) { expanded.value = nextValue }
internal fun supportSection(supportSection: MutableState<String>): String = supportSection.value
private fun setSupportSection(supportSection: MutableState<String>, nextValue: String) { supportSection.value = nextValue }
/** Posts the reply to the ticket and returns the refreshed reply thread. */
private fun postSupportReply(api: AccountApi, body: JSONObject, ticket: MutableState<String>): String { api.request("support/${ticket.value}/replies", "POST", body); return api.request("support/${ticket.value}/replies") }
/**
 * Read once by submitDeposit before the request, and each time the Deposit page composes, to label
 * the picker button.
 */
internal fun receiptUri(receiptUri: MutableState<Uri?>): Uri? = receiptUri.value
internal fun profilePhoto(profilePhoto: MutableState<Uri?>): Uri? = profilePhoto.value
private fun setProfilePhoto(profilePhoto: MutableState<Uri?>, value: Uri?) { profilePhoto.value = value }
private fun profileMenu(profileMenu: MutableState<String>): String = profileMenu.value
private fun setProfileMenu(profileMenu: MutableState<String>, nextValue: String) { profileMenu.value = nextValue }

/**
 * Runs [op] through [runRequest], one request at a time, and hands its response to [onSuccess].
 * Any failure becomes the notice; an expired session also ends the session and resets the state
 * it was handed, back to the sign-in form.
 */
internal fun premiumAppCall(
    runRequest: (() -> String, (Result<String>) -> Unit) -> Unit, busy: MutableState<Boolean>,
    notice: MutableState<String>, loginPrefs: SharedPreferences, api: AccountApi,
    customerInfo: MutableState<JSONObject>, bankLogos: MutableState<Map<String, ByteArray>>,
    confirmPassword: MutableState<String>, sampleConsent: MutableState<Boolean>, mobile: MutableState<String>,
    challenge: MutableState<String>, otp: MutableState<String>, syntheticCode: MutableState<String>,
    devState: MutableState<JSONObject>, signedIn: MutableState<Boolean>, phase: MutableState<String>,
    page: MutableState<String>, rows: MutableState<JSONArray>, methods: MutableState<JSONArray>,
    devAccounts: MutableState<JSONArray>, banks: MutableState<JSONArray>, overview: MutableState<JSONObject>,
    name: MutableState<String>, email: MutableState<String>, password: MutableState<String>,
    account: MutableState<String>, bank: MutableState<String>, subject: MutableState<String>,
    message: MutableState<String>, amount: MutableState<String>, selected: MutableState<String>,
    ticket: MutableState<String>, key: MutableState<String>, bn: MutableState<Boolean>,
    op: () -> String, onSuccess: (String) -> Unit,
) {
    // A second call while one is in flight is dropped without any notice. Its op never runs and
    // its onSuccess is never called.
    if (busy.value) return
    busy.value = true
    // A notice left over from an earlier call is cleared before the new call starts. After a
    // success the notice stays empty.
    notice.value = ""
    // run is given the op and a callback carrying its Result. Everything below happens inside that
    // callback.
    runRequest(op) { result ->
        busy.value = false
        // mapCatching also catches exceptions thrown by onSuccess itself, such as a JSON parse
        // error on the response. Those reach the same failure path and the same notice.
        result.mapCatching(onSuccess).onFailure { error ->
            if (error is AccountFailure.Session) {
                // Clearing the token first ensures later requests are not sent with the old
                // session.
                api.token = null
                signedIn.value = false
                phase.value = "PublicMobileLogin"
                page.value = "Home"
                // Every object and array holder goes back to empty, so the next sign-in starts
                // with no data from the previous session.
                listOf(customerInfo, devState, overview).forEach { it.value = JSONObject() }
                listOf(rows, methods, devAccounts, banks).forEach { it.value = JSONArray() }
                bankLogos.value = emptyMap()
                // Fourteen text holders are emptied. mobile is not among them, and neither is the
                // public sign-in password, which this function never receives.
                listOf(confirmPassword, challenge, otp, syntheticCode, name, email, password, account, bank, subject, message, amount, selected, ticket)
                    .forEach { it.value = "" }
                sampleConsent.value = false
                // If a last mobile number was saved, it refills the sign-in field. Otherwise
                // mobile keeps whatever value it already had.
                loginPrefs.getString("last_mobile", null)?.let { mobile.value = it }
            }
            // An exception without a message falls back to the generic "request failed" text in
            // the current language.
            notice.value = error.message ?: localized(bn, "Request failed.", "অনুরোধ ব্যর্থ হয়েছে।")
        }
    }
}

/** Opens page [target] with what that page shows, loading it first where it comes from the server. */
internal fun premiumAppNavigate(
    rows: MutableState<JSONArray>, page: MutableState<String>, selected: MutableState<String>,
    amount: MutableState<String>, key: MutableState<String>, ticket: MutableState<String>,
    customerInfo: MutableState<JSONObject>, overview: MutableState<JSONObject>, methods: MutableState<JSONArray>,
    providerRates: MutableState<JSONArray>, api: AccountApi, devState: MutableState<JSONObject>,
    bankLogos: MutableState<Map<String, ByteArray>>, run: (() -> String, (Result<String>) -> Unit) -> Unit,
    busy: MutableState<Boolean>, notice: MutableState<String>, loginPrefs: SharedPreferences,
    confirmPassword: MutableState<String>, sampleConsent: MutableState<Boolean>, mobile: MutableState<String>,
    challenge: MutableState<String>, otp: MutableState<String>, syntheticCode: MutableState<String>,
    signedIn: MutableState<Boolean>, phase: MutableState<String>, devAccounts: MutableState<JSONArray>,
    banks: MutableState<JSONArray>, name: MutableState<String>, email: MutableState<String>,
    password: MutableState<String>, account: MutableState<String>, bank: MutableState<String>,
    subject: MutableState<String>, message: MutableState<String>, bn: MutableState<Boolean>,
    historyKind: MutableState<String>, target: String,
) {
    // Applies the loaded data and the page's own resets, and only then switches the page. The new
    // page therefore never composes with the previous page's rows.
    fun open(loaded: JSONObject) {
        when (target) {
            "Home" -> {
                // The Home loader always puts me, rates and methods, so these getters find their
                // keys. Any other target never reaches this branch.
                customerInfo.value = loaded.getJSONObject("me")
                providerRates.value = loaded.getJSONArray("rates")
                methods.value = loaded.getJSONArray("methods")
            }
            "Beneficiaries" -> listOf(name, account, bank).forEach { it.value = "" }
            "Profile" -> name.value = customerInfo.value.optString("name")
            "Support" -> listOf(ticket, subject, message).forEach { it.value = "" }
            "Deposit", "SendMoney" -> {
                amount.value = ""
                selected.value = ""
                // Each opening of Deposit or SendMoney gets a fresh random key. That key becomes
                // the idempotency key of the next submit.
                key.value = UUID.randomUUID().toString()
            }
        }
        // Rows are always replaced. A target whose load has no rows, or that has no loader at all,
        // ends up with an empty array. Example: opening Profile empties the beneficiary rows.
        rows.value = loaded.optJSONArray("rows") ?: JSONArray()
        // banks is replaced only when the load includes it (Beneficiaries and SendMoney). Other
        // pages keep the last bank list.
        loaded.optJSONArray("banks")?.let { banks.value = it }
        page.value = target
    }
    // The history kind is read now, before the request runs. A later change to the holder
    // therefore does not alter which list this navigation loads.
    val kind = historyKind.value
    // Only Home, Beneficiaries, SendMoney and History load from the server. Deposit, Profile,
    // Support and any unknown target open straight away.
    val load: (() -> JSONObject)? = when (target) {
        "Home" -> { ->
            JSONObject()
                .put("me", JSONObject(api.request("me")))
                .put("rates", JSONArray(api.request("provider-rates")))
                .put("methods", JSONArray(api.paymentMethods().also { PaymentMethods.parse(it) }))
        }
        "Beneficiaries", "SendMoney" -> { ->
            JSONObject().put("rows", JSONArray(api.request("beneficiaries"))).put("banks", JSONArray(api.request("banks")))
        }
        "History" -> { -> JSONObject().put("rows", JSONArray(api.request(kind))) }
        else -> null
    }
    // Pages without a loader skip premiumAppCall. They clear the notice themselves and open with
    // an empty object, so every key lookup in open falls back to its default.
    if (load == null) {
        notice.value = ""
        return open(JSONObject())
    }
    // premiumAppCall carries a String, so the loaded object is serialised here and parsed back in
    // the success block. A session failure during the load takes the sign-in reset path, and the
    // page never changes.
    premiumAppCall(
        run, busy, notice, loginPrefs, api, customerInfo, bankLogos, confirmPassword, sampleConsent, mobile, challenge,
        otp, syntheticCode, devState, signedIn, phase, page, rows, methods, devAccounts, banks, overview, name, email,
        password, account, bank, subject, message, amount, selected, ticket, key, bn, { load().toString() },
    ) { open(JSONObject(it)) }
}

/** The short form of [premiumAppCall] with the panel's own holders. */
internal fun PremiumAppPanel.call(op: () -> String, onSuccess: (String) -> Unit) = premiumAppCall(
    run, busyDelegate, noticeDelegate, loginPrefs, api, customerInfoDelegate, bankLogosDelegate, confirmPasswordDelegate,
    sampleConsentDelegate, mobileDelegate, challengeDelegate, otpDelegate, syntheticCodeDelegate, devStateDelegate,
    signedInDelegate, phaseDelegate, pageDelegate, rowsDelegate, methodsDelegate, devAccountsDelegate, banksDelegate,
    overviewDelegate, nameDelegate, emailDelegate, passwordDelegate, accountDelegate, bankDelegate, subjectDelegate,
    messageDelegate, amountDelegate, selectedDelegate, ticketDelegate, keyDelegate, bnDelegate, op, onSuccess,
)

/** The short form of [premiumAppNavigate] with the panel's own holders. */
internal fun PremiumAppPanel.navigate(target: String) = premiumAppNavigate(
    rowsDelegate, pageDelegate, selectedDelegate, amountDelegate, keyDelegate, ticketDelegate, customerInfoDelegate,
    overviewDelegate, methodsDelegate, providerRatesDelegate, api, devStateDelegate, bankLogosDelegate, run, busyDelegate,
    noticeDelegate, loginPrefs, confirmPasswordDelegate, sampleConsentDelegate, mobileDelegate, challengeDelegate,
    otpDelegate, syntheticCodeDelegate, signedInDelegate, phaseDelegate, devAccountsDelegate, banksDelegate, nameDelegate,
    emailDelegate, passwordDelegate, accountDelegate, bankDelegate, subjectDelegate, messageDelegate, bnDelegate,
    historyKindDelegate, target,
)

/**
 * Binds the panel's holders to the standalone openHistory, so a history button only passes its
 * route.
 */
private fun PremiumAppPanel.openHistory(route: String) = openHistory(
    route, busyDelegate, historyKindDelegate, rowsDelegate, pageDelegate, selectedDelegate, amountDelegate, keyDelegate,
    ticketDelegate, customerInfoDelegate, overviewDelegate, methodsDelegate, providerRatesDelegate, api, devStateDelegate,
    bankLogosDelegate, run, noticeDelegate, loginPrefs, confirmPasswordDelegate, sampleConsentDelegate, mobileDelegate,
    challengeDelegate, otpDelegate, syntheticCodeDelegate, signedInDelegate, phaseDelegate, devAccountsDelegate,
    banksDelegate, nameDelegate, emailDelegate, passwordDelegate, accountDelegate, bankDelegate, subjectDelegate,
    messageDelegate, bnDelegate,
)

/** The padded body: the sign-in phases before a session, the current page after. */
@Composable
private fun PremiumAppPanel.Screen(padding: PaddingValues) {
    // Busy is read once per composition. Every enabled flag below uses the same snapshot.
    val busy = busyDelegate.value
    Column(
        Modifier.padding(padding).fillMaxSize().verticalScroll(scroll).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.app_name), Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // The button toggles the language flag. Its label shows the language the tap switches
            // to.
            TextButton({ bnDelegate.value = !bnDelegate.value }) { Text(if (bnDelegate.value) "English" else "বাংলা") }
        }
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (noticeDelegate.value.isNotBlank()) Text(noticeDelegate.value, color = Emerald)
        // Before sign-in, only the phase forms are drawn. Any phase other than Registration or
        // DeveloperLogin shows the public mobile sign-in.
        if (!signedInDelegate.value) {
            when (phaseDelegate.value) {
                "Registration" -> PremiumAppRegistration.Form(this@Screen)
                "DeveloperLogin" -> {
                    Text(localized(bnDelegate, "Developer sign-in", "ডেভেলপার সাইন ইন"), fontWeight = FontWeight.Bold)
                    CompactField(mobileDelegate.value, { mobileDelegate.value = it }, localized(bnDelegate, "Mobile number", "মোবাইল নম্বর"), !busy)
                    CompactField(passwordDelegate.value, { passwordDelegate.value = it }, localized(bnDelegate, "Password", "পাসওয়ার্ড"), !busy, true)
                    // Developer sign-in is enabled as soon as a mobile number is entered. The
                    // password field is not required here.
                    Primary(localized(bnDelegate, "Sign in", "সাইন ইন"), !busy && mobileDelegate.value.isNotBlank()) { devLogin() }
                    TextButton({ phaseDelegate.value = "PublicMobileLogin" }) { Text(localized(bnDelegate, "Back to sign-in", "সাইন ইনে ফিরুন")) }
                }
                else -> {
                    Text(localized(bnDelegate, "Sign in with your UAE mobile", "ইউএই মোবাইল নম্বর দিয়ে সাইন ইন করুন"), fontWeight = FontWeight.Bold)
                    CompactField(mobileDelegate.value, { mobileDelegate.value = it }, localized(bnDelegate, "Mobile number", "মোবাইল নম্বর"), !busy)
                    CompactField(publicPassword.value, { publicPassword.value = it }, localized(bnDelegate, "Password", "পাসওয়ার্ড"), !busy, true)
                    // Public sign-in needs both a mobile number and a non-empty password. The
                    // password is checked with isNotEmpty, so a password of spaces still counts.
                    Primary(localized(bnDelegate, "Sign in", "সাইন ইন"), !busy && mobileDelegate.value.isNotBlank() && publicPassword.value.isNotEmpty()) { mobileLogin() }
                    TextButton({ phaseDelegate.value = "Registration" }) { Text(localized(bnDelegate, "Create preview account", "প্রিভিউ অ্যাকাউন্ট খুলুন")) }
                    TextButton({ phaseDelegate.value = "DeveloperLogin" }) { Text(localized(bnDelegate, "Developer sign-in", "ডেভেলপার সাইন ইন")) }
                }
            }
            // Ends the Column content early, so no page, Home button or notice-driven content
            // after this point is drawn while signed out.
            return@Column
        }
        // Every page except Home gets a Home button. It is disabled while busy because navigate
        // would drop the tap anyway.
        if (pageDelegate.value != "Home") {
            TextButton({ navigate("Home") }, enabled = !busy) { Text(localized(bnDelegate, "Home", "হোম")) }
        }
        when (pageDelegate.value) {
            "Deposit" -> {
                Text(localized(bnDelegate, "Deposit with receipt photo", "রসিদের ছবি দিয়ে জমা"), fontWeight = FontWeight.Bold)
                CompactField(amountDelegate.value, { amountDelegate.value = it }, localized(bnDelegate, "Amount (AED)", "পরিমাণ (AED)"), !busy)
                // On Deposit, the radio selection writes the method name into selectedDelegate.
                // submitDeposit later sends that value as paymentMethodId.
                PaymentMethodList(selectable = true)
                // The picker is limited to image MIME types. The chosen Uri arrives in
                // receiptUriDelegate through the launcher's callback.
                OutlinedButton({ receiptPicker.launch(arrayOf("image/*")) }, Modifier.fillMaxWidth(), enabled = !busy) {
                    Text(if (receiptUri(receiptUriDelegate) != null) localized(bnDelegate, "Receipt photo selected", "রসিদের ছবি নির্বাচিত") else localized(bnDelegate, "Choose receipt photo", "রসিদের ছবি বাছুন"))
                }
                // The receipt error is shown separately from the notice and is kept in its own
                // holder.
                if (receiptErrorDelegate.value.isNotBlank()) Text(receiptErrorDelegate.value, color = MaterialTheme.colorScheme.error)
                // The context is read during composition because LocalContext cannot be read
                // inside the click handler. The handler captures this value.
                val context = LocalContext.current
                // The button checks only the amount and the method. A missing receipt passes this
                // check and is reported as a notice by submitDeposit.
                Primary(localized(bnDelegate, "Submit deposit", "জমা জমা দিন"), !busy && amountDelegate.value.isNotBlank() && selectedDelegate.value.isNotBlank()) {
                    submitDeposit(
                        amountDelegate, selectedDelegate, keyDelegate, receiptUriDelegate, context, api, historyKindDelegate,
                        rowsDelegate, pageDelegate, ticketDelegate, customerInfoDelegate, overviewDelegate, methodsDelegate,
                        providerRatesDelegate, devStateDelegate, bankLogosDelegate, run, busyDelegate, noticeDelegate, loginPrefs,
                        confirmPasswordDelegate, sampleConsentDelegate, mobileDelegate, challengeDelegate, otpDelegate,
                        syntheticCodeDelegate, signedInDelegate, phaseDelegate, devAccountsDelegate, banksDelegate, nameDelegate,
                        emailDelegate, passwordDelegate, accountDelegate, bankDelegate, subjectDelegate, messageDelegate, bnDelegate,
                    )
                }
            }
            "SendMoney" -> {
                Text(localized(bnDelegate, "Send money to a beneficiary", "প্রাপকের কাছে টাকা পাঠান"), fontWeight = FontWeight.Bold)
                BeneficiaryList(selectable = true)
                CompactField(amountDelegate.value, { amountDelegate.value = it }, localized(bnDelegate, "Amount (AED)", "পরিমাণ (AED)"), !busy)
                // Send is enabled once an amount is typed and a beneficiary is selected. The
                // amount is sent as typed, without parsing.
                Primary(localized(bnDelegate, "Send", "পাঠান"), !busy && amountDelegate.value.isNotBlank() && selectedDelegate.value.isNotBlank()) {
                    submitSendMoney(
                        amountDelegate, selectedDelegate, keyDelegate, api, historyKindDelegate, rowsDelegate, pageDelegate,
                        ticketDelegate, customerInfoDelegate, overviewDelegate, methodsDelegate, providerRatesDelegate,
                        devStateDelegate, bankLogosDelegate, run, busyDelegate, noticeDelegate, loginPrefs, confirmPasswordDelegate,
                        sampleConsentDelegate, mobileDelegate, challengeDelegate, otpDelegate, syntheticCodeDelegate,
                        signedInDelegate, phaseDelegate, devAccountsDelegate, banksDelegate, nameDelegate, emailDelegate,
                        passwordDelegate, accountDelegate, bankDelegate, subjectDelegate, messageDelegate, bnDelegate,
                    )
                }
            }
            "Beneficiaries" -> {
                Text(localized(bnDelegate, "Saved beneficiaries", "সংরক্ষিত প্রাপক"), fontWeight = FontWeight.Bold)
                BeneficiaryList(selectable = false)
                Text(localized(bnDelegate, "Add a beneficiary", "প্রাপক যোগ করুন"), fontWeight = FontWeight.Bold)
                // The add-beneficiary content is built from the panel's holders and then invoked
                // with this Column scope. It shares rows, banks and the name, account and bank
                // fields with the list above.
                BeneficiaryPanelContent(
                    run, loginPrefs, api, bnDelegate, providerDelegate, busyDelegate, providerRatesDelegate, nameDelegate,
                    accountDelegate, banksDelegate, bankDelegate, rowsDelegate, pageDelegate, selectedDelegate, amountDelegate,
                    keyDelegate, ticketDelegate, customerInfoDelegate, overviewDelegate, methodsDelegate, devStateDelegate,
                    bankLogosDelegate, noticeDelegate, confirmPasswordDelegate, sampleConsentDelegate, mobileDelegate,
                    challengeDelegate, otpDelegate, syntheticCodeDelegate, signedInDelegate, phaseDelegate, devAccountsDelegate,
                    emailDelegate, passwordDelegate, subjectDelegate, messageDelegate, historyKindDelegate,
                )(this)
            }
            "History" -> {
                // The history title follows the kind that was loaded, not the button that was
                // pressed most recently.
                val deposits = historyKindDelegate.value == "deposit-requests"
                Text(if (deposits) localized(bnDelegate, "Deposit history", "জমার ইতিহাস") else localized(bnDelegate, "Send-money history", "টাকা পাঠানোর ইতিহাস"), fontWeight = FontWeight.Bold)
                // An empty array shows one placeholder line. The loop below then draws nothing.
                if (rowsDelegate.value.length() == 0) Text(localized(bnDelegate, "No requests yet.", "এখনো কোনো অনুরোধ নেই।"), color = Ink)
                for (i in 0 until rowsDelegate.value.length()) {
                    val row = rowsDelegate.value.getJSONObject(i)
                    // Each row keeps its own details toggle, by its id, across recompositions.
                    key(row.optString("id")) {
                        // Every card starts collapsed. Because of the surrounding key, the
                        // expanded flag stays with the row's id even when the list is reloaded or
                        // reordered.
                        val expanded = remember { mutableStateOf(false) }
                        Card(Modifier.fillMaxWidth()) {
                            // The row, its expanded flag, the language, kind, rates, clipboard and
                            // notice holders are passed to the transaction row content that draws
                            // the card's body.
                            TransactionRowContent(row, expanded, bnDelegate, historyKindDelegate, providerRatesDelegate, clipboard, noticeDelegate)
                        }
                    }
                }
            }
            "Profile" -> EditProfileContent(
                run, loginPrefs, api, bnDelegate, nameDelegate, busyDelegate, customerInfoDelegate, noticeDelegate,
                bankLogosDelegate, confirmPasswordDelegate, sampleConsentDelegate, mobileDelegate, challengeDelegate, otpDelegate,
                syntheticCodeDelegate, devStateDelegate, signedInDelegate, phaseDelegate, pageDelegate, rowsDelegate,
                methodsDelegate, devAccountsDelegate, banksDelegate, overviewDelegate, emailDelegate, passwordDelegate,
                accountDelegate, bankDelegate, subjectDelegate, messageDelegate, amountDelegate, selectedDelegate,
                ticketDelegate, keyDelegate,
            )
            "Support" -> SupportPage()
            else -> HomePage()
        }
    }
}

/**
 * Home page: the title and money notice, the account card, provider content, the payment methods,
 * and a button for each other page and each history kind. Each navigation button is disabled while
 * busy.
 */
@Composable
private fun PremiumAppPanel.HomePage() {
    val busy = busyDelegate.value
    Text(PremiumCatalog.homeTitle(bnDelegate.value), fontSize = 20.sp, fontWeight = FontWeight.Bold)
    Text(PremiumCatalog.moneyNotice(bnDelegate.value), color = Emerald)
    // The account card gets the account object from customerInfo, which the Home load fills.
    // Before that load, optJSONObject returns null and the card receives null.
    Card(Modifier.fillMaxWidth()) { PremiumAppAccountContent(customerInfoDelegate.value.optJSONObject("account"), clipboard)() }
    BoxWithConstraints {
        BeneficiaryProvidersContent(
            rowsDelegate, pageDelegate, selectedDelegate, amountDelegate, keyDelegate, ticketDelegate, customerInfoDelegate,
            overviewDelegate, methodsDelegate, providerRatesDelegate, api, devStateDelegate, bankLogosDelegate, run,
            busyDelegate, noticeDelegate, loginPrefs, confirmPasswordDelegate, sampleConsentDelegate, mobileDelegate,
            challengeDelegate, otpDelegate, syntheticCodeDelegate, signedInDelegate, phaseDelegate, devAccountsDelegate,
            banksDelegate, nameDelegate, emailDelegate, passwordDelegate, accountDelegate, bankDelegate, subjectDelegate,
            messageDelegate, bnDelegate, historyKindDelegate,
        )
    }
    Text(localized(bnDelegate, "Payment methods", "পেমেন্ট পদ্ধতি"), fontWeight = FontWeight.Bold)
    PaymentMethodList(selectable = false)
    // The static list of payment method names from the catalog is joined with bullets. It is
    // separate from the server's method list just above.
    Text(PremiumCatalog.uaePaymentMethods.joinToString(" • "), color = Ink, fontSize = 11.sp)
    // Each pair maps a page target to its label. The target strings must match the branches in
    // Screen and premiumAppNavigate, and an unmatched target falls through to HomePage.
    listOf(
        "Deposit" to localized(bnDelegate, "Deposit", "জমা"),
        "SendMoney" to localized(bnDelegate, "Send money", "টাকা পাঠান"),
        "Beneficiaries" to localized(bnDelegate, "Beneficiaries", "প্রাপক"),
        "Profile" to localized(bnDelegate, "Profile", "প্রোফাইল"),
        "Support" to localized(bnDelegate, "Support", "সহায়তা"),
    ).forEach { (target, label) ->
        OutlinedButton({ navigate(target) }, Modifier.fillMaxWidth(), enabled = !busy) { Text(label) }
    }
    // The two history buttons differ only in route. openHistory stores the route as the history
    // kind, and that value picks the loaded list and the History title.
    OutlinedButton({ openHistory("deposit-requests") }, Modifier.fillMaxWidth(), enabled = !busy) {
        Text(localized(bnDelegate, "Deposit history", "জমার ইতিহাস"))
    }
    OutlinedButton({ openHistory("send-money-requests") }, Modifier.fillMaxWidth(), enabled = !busy) {
        Text(localized(bnDelegate, "Send-money history", "টাকা পাঠানোর ইতিহাস"))
    }
}

/** The server's payment methods as read by [PaymentMethods.parse]; on the deposit page one is chosen. */
@Composable
private fun PremiumAppPanel.PaymentMethodList(selectable: Boolean) {
    // The list is parsed again only when the methods holder gets a new array. If parsing fails,
    // the list is empty and nothing is drawn, with no notice.
    val methods = remember(methodsDelegate.value) { runCatching { PaymentMethods.parse(methodsDelegate.value.toString()) }.getOrDefault(emptyList()) }
    methods.forEach { method ->
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The radio is checked when selectedDelegate equals the method's name. Two methods
            // with the same name would both appear checked.
            if (selectable) RadioButton(selectedDelegate.value == method.name, { selectAccount(method.name) }, enabled = !busyDelegate.value)
            NeutralMark(method.name, method.logoUrl)
            // Each method is shown as name, country and currency, then "logo" or "no logo"
            // depending on whether the method has a logo URL.
            Text(
                "${method.name} · ${method.country} · ${method.currency} · " +
                    if (method.logoUrl != null) localized(bnDelegate, "logo", "লোগো") else localized(bnDelegate, "no logo", "লোগো নেই"),
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * Lists the beneficiaries held in rows, one line each. When selectable is set, a radio selects the
 * beneficiary by its id.
 */
@Composable
private fun PremiumAppPanel.BeneficiaryList(selectable: Boolean) {
    val rows = rowsDelegate.value
    if (rows.length() == 0) Text(localized(bnDelegate, "No saved beneficiaries yet.", "এখনো কোনো প্রাপক সংরক্ষিত নেই।"), color = Ink)
    for (i in 0 until rows.length()) {
        val beneficiary = rows.getJSONObject(i)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (selectable) {
                // The checked state compares ids with optString, which yields an empty string for
                // a row without an id.
                RadioButton(selectedDelegate.value == beneficiary.optString("id"), { selectAccount(beneficiary.getString("id")) }, enabled = !busyDelegate.value)
            }
            NeutralMark(beneficiary.optString("provider"), null)
            Text(
                listOf("name", "provider", "account", "bank").map(beneficiary::optString).filter(String::isNotBlank).joinToString(" · "),
                fontSize = 12.sp,
            )
        }
    }
}

/** Support: tickets with their replies, live chat and the community, one section at a time. */
@Composable
private fun PremiumAppPanel.SupportPage() {
    val busy = busyDelegate.value
    // The section is remembered only while the Support page is composed. Leaving and reopening
    // Support starts on tickets again.
    val section = remember { mutableStateOf("tickets") }
    Row {
        listOf(
            "tickets" to localized(bnDelegate, "Tickets", "টিকিট"),
            "chat" to localized(bnDelegate, "Live chat", "লাইভ চ্যাট"),
            "community" to localized(bnDelegate, "Community", "কমিউনিটি"),
        ).forEach { (id, label) ->
            TextButton({ setSupportSection(section, id) }) {
                Text(label, fontWeight = if (supportSection(section) == id) FontWeight.Bold else FontWeight.Normal)
            }
        }
    }
    // The screens' own 401 is handed to call, whose session handling returns to sign-in.
    val onSessionExpired = { call({ throw AccountFailure.Session() }) {} }
    // Chat and community get the API and the language flag directly. Their server calls do not go
    // through premiumAppCall or the busy holder.
    when (supportSection(section)) {
        "chat" -> SupportChatScreen(api, bnDelegate.value, onSessionExpired)
        "community" -> CommunityScreen(api, bnDelegate.value, onSessionExpired)
        else -> if (ticketDelegate.value.isBlank()) {
            CompactField(subjectDelegate.value, { subjectDelegate.value = it }, localized(bnDelegate, "Subject", "বিষয়"), !busy)
            CompactField(messageDelegate.value, { messageDelegate.value = it }, localized(bnDelegate, "Message", "বার্তা"), !busy)
            Primary(localized(bnDelegate, "Open ticket", "টিকিট খুলুন"), !busy && subjectDelegate.value.isNotBlank() && messageDelegate.value.isNotBlank()) {
                // Subject and message are trimmed before sending. The enable check above, however,
                // tests the untrimmed text.
                val body = JSONObject().put("subject", subjectDelegate.value.trim()).put("message", messageDelegate.value.trim())
                call({ api.request("support", "POST", body) }) {
                    // The new id switches this section to the thread view. The subject is kept for
                    // the thread header, and rows is emptied because a new ticket has no replies
                    // yet.
                    ticketDelegate.value = JSONObject(it).getString("id")
                    messageDelegate.value = ""
                    rowsDelegate.value = JSONArray()
                }
            }
        } else {
            // The header shows the ticket id and the subject typed when the ticket was opened.
            Text("${ticketDelegate.value}: ${subjectDelegate.value}", fontWeight = FontWeight.Bold)
            for (i in 0 until rowsDelegate.value.length()) {
                // Each reply card shows only the row's message field. A row without one shows an
                // empty card.
                Card(Modifier.fillMaxWidth()) { Text(rowsDelegate.value.getJSONObject(i).optString("message"), Modifier.padding(8.dp)) }
            }
            CompactField(messageDelegate.value, { messageDelegate.value = it }, localized(bnDelegate, "Reply", "উত্তর"), !busy)
            Primary(localized(bnDelegate, "Send reply", "উত্তর পাঠান"), !busy && messageDelegate.value.isNotBlank()) {
                val body = JSONObject().put("message", messageDelegate.value.trim())
                // On success, the whole reply thread returned by postSupportReply replaces rows
                // and the reply field is cleared. On failure both stay as they were.
                call({ postSupportReply(api, body, ticketDelegate) }) {
                    rowsDelegate.value = JSONArray(it)
                    messageDelegate.value = ""
                }
            }
        }
    }
}
