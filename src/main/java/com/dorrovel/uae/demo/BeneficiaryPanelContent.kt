/*
 * Renders the form for adding a beneficiary: a provider choice with an optional logo, recipient
 * name and account fields, a bank list when the provider is Bank, and a save button. Every value
 * lives in MutableState objects handed in by the caller, so edits made here are seen by the rest
 * of the screen, and the save step reads those same states. Saving builds a JSON payload, sends it
 * through premiumAppCall as a POST to beneficiaries, and passes a follow-up that calls
 * premiumAppNavigate toward the Beneficiaries page.
 */
package com.dorrovel.uae.demo

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.ColumnScope
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state of its own: each constructor parameter is a shared state or service. Many are
 * only passed through to premiumAppCall and premiumAppNavigate, while provider, name, account and
 * bank are written here.
 */
internal class BeneficiaryPanelContent(
    private val run: (() -> String, (Result<String>) -> Unit) -> Unit,
    private val preferences: SharedPreferences,
    private val api: AccountApi,
    private val bn: MutableState<Boolean>,
    private val provider: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val providerRates: MutableState<JSONArray>,
    private val name: MutableState<String>,
    private val account: MutableState<String>,
    private val banks: MutableState<JSONArray>,
    private val bank: MutableState<String>,
    private val rows: MutableState<JSONArray>,
    private val page: MutableState<String>,
    private val selected: MutableState<String>,
    private val amount: MutableState<String>,
    private val key: MutableState<String>,
    private val ticket: MutableState<String>,
    private val customerInfo: MutableState<JSONObject>,
    private val overview: MutableState<JSONObject>,
    private val methods: MutableState<JSONArray>,
    private val devState: MutableState<JSONObject>,
    private val bankLogos: MutableState<Map<String, ByteArray>>,
    private val notice: MutableState<String>,
    private val confirmPassword: MutableState<String>,
    private val sampleConsent: MutableState<Boolean>,
    private val mobile: MutableState<String>,
    private val challenge: MutableState<String>,
    private val otp: MutableState<String>,
    private val syntheticCode: MutableState<String>,
    private val signedIn: MutableState<Boolean>,
    private val phase: MutableState<String>,
    private val devAccounts: MutableState<JSONArray>,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val subject: MutableState<String>,
    private val message: MutableState<String>,
    private val historyKind: MutableState<String>,
) {
  // Declared as operator invoke so a caller can call the instance like a function. Each provider
  // row takes its logo from the first providerRates entry whose provider field equals that option.
  // If no entry matches, or the URL is not https, null is passed to NeutralMark.
  @Composable
  operator fun invoke(scope: ColumnScope) {
    // Only https logo URLs from the provider rate config are shown
    PremiumCatalog.beneficiaryProviders.forEach { option -> Row(Modifier, Arrangement.Start, Alignment.CenterVertically) { RadioButton(provider.value == option, { provider.value = option }, enabled = !busy.value); (0 until providerRates.value.length()).map { i -> providerRates.value.getJSONObject(i) }.firstOrNull { row -> row.optString("provider") == option }?.let { row -> row.optString("logo_url")?.takeIf { url -> url.startsWith("https://") } }.let { logoUrl -> NeutralMark(option, logoUrl) }; Spacer(Modifier.width(10.dp)); Text(option) } }
    // Editing is disabled while busy. The text is kept as typed, and only a blank name blocks
    // saving.
    CompactField(name.value, { name.value = it }, localized(bn, "Recipient name", "প্রাপকের নাম"), !busy.value)
    // Input beyond 40 characters is cut, so pasting 45 characters keeps the first 40. Since saving
    // needs at least 6 characters, an account of 6 to 40 characters can be saved.
    CompactField(account.value, { account.value = it.take(40) }, localized(bn, "Account number • test data only", "অ্যাকাউন্ট নম্বর • শুধু পরীক্ষার তথ্য"), !busy.value)
    // Shown only for the Bank provider. An empty banks array shows the admin notice instead of
    // radio buttons. Selecting a bank stores its name, which the save rule then requires to be
    // non-blank.
    if (provider.value == "Bank") { Text(localized(bn, "Available Bangladesh banks", "বাংলাদেশের উপলব্ধ ব্যাংক"), fontWeight = FontWeight.Bold); if (banks.value.length() == 0) { Text(localized(bn, "No banks configured by Admin.", "অ্যাডমিন কোনো ব্যাংক কনফিগার করেননি।"), color = Ink) }; for (i in 0 until banks.value.length()) { val banking = banks.value.getJSONObject(i); Row(Modifier, Arrangement.Start, Alignment.CenterVertically) { RadioButton(bank.value == banking.optString("name"), { bank.value = banking.getString("name") }, enabled = !busy.value); Text(banking.optString("name")) } } }
    // Save is enabled only when not busy, the name is non-blank, the account has at least 6
    // characters and, for Bank, a bank is chosen. For example, provider Bank with an empty bank
    // stays disabled. The payload always carries the bank field, even for other providers, holding
    // whatever bank.value last held. The request lambda posts the payload to beneficiaries, and
    // the trailing lambda calls premiumAppNavigate with Beneficiaries.
    Primary(localized(bn, "Save beneficiary", "প্রাপক সংরক্ষণ"), !busy.value && name.value.isNotBlank() && account.value.length >= 6 && (provider.value != "Bank" || bank.value.isNotBlank())) { val payload = JSONObject().put("name", name.value).put("account", account.value).put("provider", provider.value).put("bank", bank.value); premiumAppCall(run, busy, notice, preferences, api, customerInfo, bankLogos, confirmPassword, sampleConsent, mobile, challenge, otp, syntheticCode, devState, signedIn, phase, page, rows, methods, devAccounts, banks, overview, name, email, password, account, bank, subject, message, amount, selected, ticket, key, bn, { api.request("beneficiaries", "POST", payload) }) { premiumAppNavigate(rows, page, selected, amount, key, ticket, customerInfo, overview, methods, providerRates, api, devState, bankLogos, run, busy, notice, preferences, confirmPassword, sampleConsent, mobile, challenge, otp, syntheticCode, signedIn, phase, devAccounts, banks, name, email, password, account, bank, subject, message, bn, historyKind, "Beneficiaries") } }
  }
}
