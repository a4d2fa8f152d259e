/*
 * Shows a two-language community card that loads a configuration object and, when that
 * configuration is enabled, a list of messages for the customer to read and sometimes reply to.
 * All network work goes through run, which lets only one job run at a time through the busy flag
 * and clears the notice first. It also sorts failures: a session failure wipes the loaded state
 * and calls onSessionExpired, cancellation is rethrown, and any other exception wipes the data and
 * shows a notice. Closing the card clears everything, so opening it again always reloads.
 */
package com.dorrovel.uae.demo.community

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorrovel.uae.demo.AccountApi
import com.dorrovel.uae.demo.AccountFailure

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

@Composable
fun CommunityScreen(api: AccountApi, bn: Boolean, onSessionExpired: () -> Unit) {
    // Keyed on api, so a new service is built only when a different api instance arrives.
    val service = remember(api) { CommunityApi(api) }
    val scope = rememberCoroutineScope()
    // Keyed on bn, so a change in the caller's flag resets the choice to "bn" or "en". The in-card
    // buttons can override it until then, and the same code also picks the name_ and welcome_
    // keys.
    var language by remember(bn) { mutableStateOf(if (bn) "bn" else "en") }
    var configuration by remember { mutableStateOf<JSONObject?>(null) }
    var messages by remember { mutableStateOf(JSONArray()) }
    var open by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var draft by remember { mutableStateOf("") }
    var notice by remember { mutableStateOf("") }

    // Reads language when it is called, so a notice built inside run uses the language chosen at
    // the moment of failure.
    fun text(en: String, bn: String): String = if (language == "bn") bn else en

    fun run(work: suspend () -> Unit) {
        // The buttons are also disabled while busy, but this guard still stops a second tap that
        // lands before recomposition from starting a parallel job.
        if (busy) return
        busy = true
        notice = ""
        scope.launch {
            try {
                work()
            } catch (error: AccountFailure.Session) {
                // A session failure closes the card and discards the draft without setting a
                // notice, because control passes to onSessionExpired.
                configuration = null
                messages = JSONArray()
                draft = ""
                open = false
                onSessionExpired()
            } catch (error: CancellationException) {
                // Rethrown so that cancelling the scope, for example when the card leaves
                // composition, is not reported as "unavailable". The finally block still runs.
                throw error
            } catch (error: Exception) {
                // Other failures leave open and draft untouched, so the customer can press Refresh
                // or send again.
                configuration = null
                messages = JSONArray()
                notice = text(
                    "Community unavailable. Please refresh later.",
                    "কমিউনিটি এখন উপলব্ধ নয়। পরে চেষ্টা করুন।",
                )
            } finally {
                // Runs on every path, including cancellation, so the buttons are never left
                // disabled.
                busy = false
            }
        }
    }

    // Fetches configuration first and requests messages only when it is enabled. The IO calls run
    // on Dispatchers.IO, while the state writes happen after withContext returns to the launching
    // context.
    suspend fun load() {
        configuration = withContext(Dispatchers.IO) { service.configuration() }
        // For example, {"enabled": false} or a missing key makes optBoolean return false, so the
        // list is emptied and messages() is never called.
        if (configuration?.optBoolean("enabled") == true) {
            messages = withContext(Dispatchers.IO) { service.messages() }
        } else {
            messages = JSONArray()
        }
    }

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                "🇦🇪 UAE Premier Community",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(text(
                "Registered UAE preview customers",
                "নিবন্ধিত ইউএই প্রিভিউ গ্রাহকদের জন্য",
            ), fontSize = 11.sp)
            OutlinedButton(
                onClick = {
                    if (open) {
                        // The button is disabled while busy, so closing can never interrupt a load
                        // that is still running.
                        open = false
                        configuration = null
                        messages = JSONArray()
                        draft = ""
                        notice = ""
                    } else {
                        // Set before loading so the open section and its progress bar appear
                        // during the fetch.
                        open = true
                        run { load() }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
            ) {
                Text(
                    if (open) {
                        text("Close Community", "কমিউনিটি বন্ধ করুন")
                    } else {
                        text("Open Community", "কমিউনিটি খুলুন")
                    }
                )
            }

            if (open) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Switching language only changes which keys are read and which strings are
                    // shown; nothing is reloaded.
                    OutlinedButton(onClick = { language = "bn" }, enabled = !busy) {
                        Text("বাংলা")
                    }
                    OutlinedButton(onClick = { language = "en" }, enabled = !busy) {
                        Text("English")
                    }
                }

                TextButton(onClick = { run { load() } }, enabled = !busy) {
                    Text(text("Refresh Community", "কমিউনিটি রিফ্রেশ করুন"))
                }
                if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())

                // A local copy so the null check smart-casts, which the delegated var cannot do.
                val currentConfiguration = configuration
                if (currentConfiguration?.optBoolean("enabled") == true) {
                    Text(
                        currentConfiguration.optString("name_$language"),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        currentConfiguration.optString("welcome_$language"),
                        fontSize = 12.sp,
                    )
                    if (messages.length() == 0) {
                        Text(
                            text("No published messages yet.", "এখনো কোনো প্রকাশিত মেসেজ নেই।"),
                            fontSize = 12.sp,
                        )
                    }
                    // JSONArray is not iterable, so rows are read by index and each one is handed
                    // to MessageRow with the current language.
                    for (position in 0 until messages.length()) {
                        val row = messages.getJSONObject(position)
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = MaterialTheme.shapes.medium,
                            color = MaterialTheme.colorScheme.surfaceVariant,
                        ) {
                            MessageRow(row, language)
                        }
                    }

                    // The customer_posting flag chooses between the composer and the
                    // announcements-only label.
                    if (currentConfiguration.optBoolean("customer_posting")) {
                        OutlinedTextField(
                            value = draft,
                            onValueChange = { draft = it.take(2000) },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy,
                            label = {
                                Text(text("Verified customer message", "ভেরিফাইড গ্রাহক মেসেজ"))
                            },
                            maxLines = 4,
                        )
                        Button(
                            onClick = {
                                run {
                                    // Both steps share one run, so if sendDraft throws, load is
                                    // skipped and the catch blocks decide what happens. Any notice
                                    // sendDraft reports is kept, because run clears notice only
                                    // before the work starts.
                                    sendDraft(service, draft, language) { notice = it }
                                    load()
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy && draft.isNotBlank(),
                        ) {
                            Text(text("Send verified message", "ভেরিফাইড মেসেজ পাঠান"))
                        }
                    } else {
                        Text(
                            text(
                                "Admin announcements only",
                                "শুধু অ্যাডমিনের ঘোষণা",
                            ),
                            fontSize = 12.sp,
                        )
                    }
                }

                // Sits outside the enabled check, so a failure notice still shows after a failed
                // load has cleared configuration.
                if (notice.isNotBlank()) Text(notice, fontSize = 12.sp)
                // Always shown while the card is open, whatever the configuration says.
                Text(text(
                    "Do not share OTPs, passwords, identity documents or private financial details.",
                    "ওটিপি, পাসওয়ার্ড, পরিচয়পত্র বা ব্যক্তিগত লেনদেনের তথ্য প্রকাশ করবেন না।",
                ), fontSize = 10.sp)
            }
        }
    }
}

/** One published message: its author (or "Customer") and its text. */
@Composable
private fun MessageRow(row: JSONObject, language: String) {
    Column(modifier = Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            row.optString("author").ifBlank { if (language == "bn") "গ্রাহক" else "Customer" },
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(row.optString("message"), fontSize = 13.sp)
    }
}

/** Posts the draft in the chosen language off the main thread, then reports that it was sent. */
private suspend fun sendDraft(service: CommunityApi, draft: String, language: String, report: (String) -> Unit) {
    withContext(Dispatchers.IO) { service.sendMessage(draft, language) }
    report(if (language == "bn") "মেসেজ পাঠানো হয়েছে।" else "Message sent.")
}
