/*
 * Renders one transaction record, held as a JSON object, as a card showing the AED amount, the
 * status, and the date and time in UAE local time. Send-money requests also get provider and
 * receiver details, and any row with a reference gets a copyable ID. All state belongs to the
 * caller. bn and historyKind are only read. providerRates is searched for the provider's logo.
 * notice is written when the ID is copied, and expanded is flipped by the details button.
 */
package com.dorrovel.uae.demo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

@Composable
internal fun TransactionRowContent(
    row: JSONObject,
    expanded: MutableState<Boolean>,
    bn: MutableState<Boolean>,
    historyKind: MutableState<String>,
    providerRates: MutableState<JSONArray>,
    clipboard: ClipboardManager,
    notice: MutableState<String>
) {
    Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${row.value("amount_aed")} AED", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            Text(PremiumCatalog.statusLabel(row.optString("status"), bn.value), color = Emerald, fontSize = 11.sp)
        }
        // Parse failures become null through runCatching, so a missing or malformed timestamp
        // shows "Unavailable" on both lines instead of throwing. A value of 20:30 at offset +00:00
        // becomes 12:30:00 AM on the next day in Asia/Dubai, which is UTC+4.
        val localTime = runCatching { OffsetDateTime.parse(row.value("created_at")).atZoneSameInstant(ZoneId.of("Asia/Dubai")) }.getOrNull()
        Text(
            "Transaction Date: ${localTime?.format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH)) ?: "Unavailable"}",
            color = Ink,
            fontSize = 12.sp
        )
        // "hh" with "a" gives a 12-hour clock, and the " (UAE)" suffix is only added when parsing
        // succeeded.
        Text(
            "Transaction Time: ${localTime?.format(DateTimeFormatter.ofPattern("hh:mm:ss a", Locale.ENGLISH))?.plus(" (UAE)") ?: "Unavailable"}",
            color = Ink,
            fontSize = 12.sp
        )
        if (historyKind.value == "send-money-requests") {
            val providerSnapshot = row.value("provider_snapshot")
            // Finds the first provider entry whose "provider" name equals the saved snapshot. If
            // none matches, the result is null and no logo URL is passed on.
            val currentProvider = (0 until providerRates.value.length())
                .map { providerRates.value.getJSONObject(it) }
                .firstOrNull { it.optString("provider") == providerSnapshot }
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (providerSnapshot != "Unavailable") {
                    // Only https URLs are kept. Any other value, or no match, hands null to
                    // NeutralMark.
                    val logoUrl = currentProvider
                        ?.optString("logo_url")
                        ?.takeIf { it.startsWith("https://") }
                    Box(Modifier.size(28.dp), contentAlignment = Alignment.TopStart) {
                        NeutralMark(providerSnapshot, logoUrl)
                    }
                }
                Text(providerSnapshot, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                // isNull is true both for an absent key and for JSON null, so the BDT amount is
                // hidden in either case.
                if (!row.isNull("receiver_bdt")) {
                    Text("${row.value("receiver_bdt")} BDT", color = Emerald, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                }
            }
            Text("Receiver Name: ${row.value("receiver_name_snapshot")}", fontSize = 12.sp)
            Text("Receiver Number: ${row.value("receiver_account_snapshot")}", fontSize = 12.sp)
            if (!row.isNull("receiver_bank_snapshot")) Text("Bank: ${row.value("receiver_bank_snapshot")}", fontSize = 11.sp)
            // Non-numeric text gives null and shows the fallback text. Otherwise trailing zeros
            // are dropped and plain notation is kept, so "30.2500" shows as "30.25" and "100.00"
            // shows as "100" rather than "1E+2".
            val rateSnapshot = row.value("rate_snapshot").toBigDecimalOrNull()
            Text(
                if (rateSnapshot != null) "Rate: ${rateSnapshot.stripTrailingZeros().toPlainString()} BDT" else "Saved rate unavailable",
                color = Ink,
                fontSize = 11.sp
            )
            Text("Fee: ${row.value("fee_aed_snapshot")} AED", color = Ink, fontSize = 11.sp)
        }
        // The blank check skips empty references that are not JSON null, which makes the getString
        // call below reach only non-blank text.
        if (!row.isNull("transaction_reference") && row.optString("transaction_reference").isNotBlank()) {
            val reference = row.getString("transaction_reference")
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Transaction ID: $reference", fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // Copies the raw reference and then reports the copy through the caller's notice
                // state.
                TextButton({
                    clipboard.setText(AnnotatedString(reference))
                    notice.value = "Transaction ID copied"
                }) { Text("Copy") }
            }
        }
        // The toggle is stored in caller-owned state, so whether a row stays open depends on how
        // the caller keeps that state.
        TextButton({ expanded.value = !expanded.value }) {
            Text(if (expanded.value) "Hide Details -" else "Fee Details +")
        }
        if (expanded.value) {
            Text("Request ID: ${row.value("id")}", fontSize = 10.sp)
            Text("Last updated: ${row.value("updated_at")}", fontSize = 10.sp)
        }
        Text("Simulation only", color = Ink, fontSize = 10.sp)
    }
}
