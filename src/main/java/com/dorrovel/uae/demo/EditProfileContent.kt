/*
 * Renders a profile-editing section inside a column: a bold heading, a name field and a save
 * button. Saving builds a JSON body from the current name and hands it to premiumAppCall. The op
 * passed to premiumAppCall sends that body as a PATCH to "me", then fetches "me" again, and only
 * the second response is returned. On success, the reloaded JSON replaces customerInfo, the field
 * is refilled from its "name" key, and a localized notice is set. The field and button are
 * disabled while busy is true.
 */
package com.dorrovel.uae.demo

import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import org.json.JSONArray
import org.json.JSONObject

/**
 * Takes shared MutableState holders from its caller and writes only name, customerInfo and notice
 * itself; the other holders are forwarded to premiumAppCall unchanged.
 */
@Composable
internal fun ColumnScope.EditProfileContent(
    runRequest: (() -> String, (Result<String>) -> Unit) -> Unit,
    loginPrefs: SharedPreferences,
    api: AccountApi,
    bn: MutableState<Boolean>,
    name: MutableState<String>,
    busy: MutableState<Boolean>,
    customerInfo: MutableState<JSONObject>,
    notice: MutableState<String>,
    bankLogos: MutableState<Map<String, ByteArray>>,
    confirmPassword: MutableState<String>,
    sampleConsent: MutableState<Boolean>,
    mobile: MutableState<String>,
    challenge: MutableState<String>,
    otp: MutableState<String>,
    syntheticCode: MutableState<String>,
    devState: MutableState<JSONObject>,
    signedIn: MutableState<Boolean>,
    phase: MutableState<String>,
    page: MutableState<String>,
    rows: MutableState<JSONArray>,
    methods: MutableState<JSONArray>,
    devAccounts: MutableState<JSONArray>,
    banks: MutableState<JSONArray>,
    overview: MutableState<JSONObject>,
    email: MutableState<String>,
    password: MutableState<String>,
    account: MutableState<String>,
    bank: MutableState<String>,
    subject: MutableState<String>,
    message: MutableState<String>,
    amount: MutableState<String>,
    selected: MutableState<String>,
    ticket: MutableState<String>,
    key: MutableState<String>,
) {
    Text(
        text = "Edit Profile",
        fontWeight = FontWeight.Bold
    )
    // Every keystroke writes to name, so the save handler always reads the latest text.
    CompactField(
        value = name.value,
        onValue = { name.value = it },
        label = localized(bn, "Full name", "পুরো নাম"),
        enabled = !busy.value,
    )
    // The button needs both a non-busy state and a non-blank name, so "  " keeps it disabled. The
    // body is built when the click happens, so it holds the name typed at that moment. In
    // onSuccess, JSONObject(response) and getString throw if the reply isn't a JSON object or has
    // no "name" key. The reply's name overwrites the field, so any server-side change to the name
    // shows up.
    Primary(
        text = localized(bn, "Save profile", "প্রোফাইল সংরক্ষণ"),
        enabled = !busy.value && name.value.isNotBlank(),
        onClick = {
            val body = JSONObject().put("name", name.value)
            premiumAppCall(
                runRequest = runRequest,
                busy = busy,
                notice = notice,
                loginPrefs = loginPrefs,
                api = api,
                customerInfo = customerInfo,
                bankLogos = bankLogos,
                confirmPassword = confirmPassword,
                sampleConsent = sampleConsent,
                mobile = mobile,
                challenge = challenge,
                otp = otp,
                syntheticCode = syntheticCode,
                devState = devState,
                signedIn = signedIn,
                phase = phase,
                page = page,
                rows = rows,
                methods = methods,
                devAccounts = devAccounts,
                banks = banks,
                overview = overview,
                name = name,
                email = email,
                password = password,
                account = account,
                bank = bank,
                subject = subject,
                message = message,
                amount = amount,
                selected = selected,
                ticket = ticket,
                key = key,
                bn = bn,
                // Apply the change, then reload the profile.
                op = {
                    api.request("me", "PATCH", body)
                    api.request("me")
                },
                onSuccess = { response ->
                    customerInfo.value = JSONObject(response)
                    name.value = customerInfo.value.getString("name")
                    notice.value = localized(
                        bn,
                        "Profile updated.",
                        "প্রোফাইল আপডেট \u09b9\u09af\u09bc\u09c7\u099b\u09c7\u0964",
                    )
                },
            )
        },
    )
}
