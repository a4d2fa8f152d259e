/*
 * Shows the catalog's beneficiary providers as a grid of tappable cards, with three or five
 * columns chosen from the available width. Each card shows its provider together with the matching
 * entry from providerRates, if one exists. Tapping any card hands every shared state holder to
 * premiumAppNavigate with the "Beneficiaries" destination. Cards are disabled while busy is true.
 */
package com.dorrovel.uae.demo

import android.content.SharedPreferences

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import org.json.JSONArray
import org.json.JSONObject

/**
 * Of the many state holders, only providerRates and busy are read here. Together with the scope's
 * maxWidth they shape the grid, and all the holders are forwarded unchanged to premiumAppNavigate.
 */
@Composable
internal fun BoxWithConstraintsScope.BeneficiaryProvidersContent(
    rows: MutableState<JSONArray>,
    page: MutableState<String>,
    selected: MutableState<String>,
    amount: MutableState<String>,
    key: MutableState<String>,
    ticket: MutableState<String>,
    customerInfo: MutableState<JSONObject>,
    overview: MutableState<JSONObject>,
    methods: MutableState<JSONArray>,
    providerRates: MutableState<JSONArray>,
    api: AccountApi,
    devState: MutableState<JSONObject>,
    bankLogos: MutableState<Map<String, ByteArray>>,
    runRequest: ((() -> String), (Result<String>) -> Unit) -> Unit,
    busy: MutableState<Boolean>,
    notice: MutableState<String>,
    loginPrefs: SharedPreferences,
    confirmPassword: MutableState<String>,
    sampleConsent: MutableState<Boolean>,
    mobile: MutableState<String>,
    challenge: MutableState<String>,
    otp: MutableState<String>,
    syntheticCode: MutableState<String>,
    signedIn: MutableState<Boolean>,
    phase: MutableState<String>,
    devAccounts: MutableState<JSONArray>,
    banks: MutableState<JSONArray>,
    name: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    account: MutableState<String>,
    bank: MutableState<String>,
    subject: MutableState<String>,
    message: MutableState<String>,
    bn: MutableState<Boolean>,
    historyKind: MutableState<String>,
) {
    // Narrow screens show three providers per row, wider ones five
    val columns = if (maxWidth < 300.dp) 3 else 5
    Column(Modifier, verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        // chunked cuts the list into rows of at most columns items, and only the last row can be
        // shorter. For example, seven providers with five columns give rows of 5 and 2, and the
        // padding below adds 3 spacers to the short row.
        PremiumCatalog.beneficiaryProviders.chunked(columns).forEach { rowProviders ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                // The rate is found by a linear scan of providerRates for the first object whose
                // "provider" string equals the provider. If nothing matches, the rate is null.
                rowProviders.forEach { provider ->
                    val rate = providerRates.value.let { array -> (0 until array.length()).map(array::getJSONObject).firstOrNull { it.optString("provider") == provider } }
                    // The click lambda is rebuilt only when runRequest, loginPrefs, api or bn
                    // changes. The other arguments are MutableState holders, so navigation reads
                    // their current values when the card is tapped.
                    Surface(
                        onClick = remember(runRequest, loginPrefs, api, bn) { { premiumAppNavigate(rows, page, selected, amount, key, ticket, customerInfo, overview, methods, providerRates, api, devState, bankLogos, runRequest, busy, notice, loginPrefs, confirmPassword, sampleConsent, mobile, challenge, otp, syntheticCode, signedIn, phase, devAccounts, banks, name, email, password, account, bank, subject, message, bn, historyKind, "Beneficiaries") } },
                        modifier = Modifier.weight(1f),
                        enabled = !busy.value,
                        shape = RoundedCornerShape(10.dp),
                        color = Color.White,
                    ) {
                        // rate may be null when providerRates has no entry for this provider.
                        PremiumProviderCard(provider, rate)
                    }
                }
                // Pad the last row so cards keep the same width
                repeat(columns - rowProviders.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
