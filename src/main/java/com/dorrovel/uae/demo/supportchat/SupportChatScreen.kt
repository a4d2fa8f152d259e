/*
 * Renders a support card that loads a contact configuration, offers links to WhatsApp, a hotline
 * dialer and a WhatsApp group, and hosts an in-app chat through SupportChatApi. Every network call
 * goes through run, which allows one request at a time using the busy flag. It makes the blocking
 * call on Dispatchers.IO and writes the result into Compose state, so the UI recomposes from cfg,
 * convs, msgs and chatId. The configuration loads on first composition. The conversation list
 * appears only after the chat button succeeds, and the message section appears once a chat id is
 * set.
 */
package com.dorrovel.uae.demo.supportchat

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dorrovel.uae.demo.AccountApi
import com.dorrovel.uae.demo.AccountFailure
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun SupportChatScreen(
    api: AccountApi,
    bn: Boolean,
    onSessionExpired: () -> Unit,
) {
    // Keyed on api, so a new AccountApi gets a fresh wrapper while recompositions reuse the
    // existing one.
    val chatApi = remember(api) { SupportChatApi(api) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // These states use remember, so they survive recomposition but reset when the composable
    // leaves composition or the activity is recreated.
    val cfg = remember { mutableStateOf<JSONObject?>(null) }
    val convs = remember { mutableStateOf(JSONArray()) }
    val msgs = remember { mutableStateOf(JSONArray()) }
    val chatId = remember { mutableStateOf("") }
    val draft = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf("") }
    val showChat = remember { mutableStateOf(false) }

    // Picks the Bengali text when the Bengali locale is active.
    fun pick(useBn: Boolean, en: String, bn: String): String = if (useBn) bn else en

    // Runs one support request at a time; an expired session clears all chat state.
    fun run(work: suspend () -> Unit) {
        // A call made while a request is running is dropped silently, not queued, so a double tap
        // cannot start the same request twice.
        if (busy.value) return
        busy.value = true
        notice.value = ""
        scope.launch {
            try {
                work()
            } catch (e: AccountFailure.Session) {
                cfg.value = null
                convs.value = JSONArray()
                msgs.value = JSONArray()
                draft.value = ""
                onSessionExpired()
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the composition scope ends the coroutine normally
                // instead of showing the unavailable notice.
                throw e
            } catch (e: Exception) {
                notice.value = pick(bn, "Support service unavailable. Try again later.", "সহায়তা সেবা এখন উপলব্ধ নয়।")
            } finally {
                // Runs on every outcome, including the early return@run in the send handler, so
                // the buttons never stay disabled.
                busy.value = false
            }
        }
    }
    fun load() {
        run {
            cfg.value = withContext(Dispatchers.IO) { chatApi.configuration() }
        }
    }
    fun openLink(value: String) {
        // Any failure to start an activity, such as no app handling the URI, becomes a localized
        // notice instead of a crash.
        try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(value))) } catch (_: Exception) { notice.value = pick(bn, "Unable to open link", "লিংক খোলা যায়নি") }
    }

    // Loads on entry and again whenever api changes. Because run ignores calls while busy, this
    // load is skipped if another request is already running.
    LaunchedEffect(api) { load() }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.padding(16.dp)) {
            Text(pick(bn, "Help & Live Support", "লাইভ সহায়তা"), style = MaterialTheme.typography.titleLarge)
            TextButton(onClick = { load() }, enabled = !busy.value) { Text(pick(bn, "Refresh", "রিফ্রেশ করুন")) }
            if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (notice.value.isNotBlank()) Text(notice.value)
            cfg.value?.let { c ->
                Text(c.optString("welcome_message"))
                val wa = c.optString("whatsapp_number")
                // The pattern needs a plus sign, a digit from 1 to 9 and 6 to 14 more digits, so 7
                // to 15 digits in all. For "+1234567", drop(1) yields "1234567" for the wa.me
                // path. A blank or malformed number hides the button.
                if (c.optBoolean("whatsapp_enabled") && wa.matches(Regex("\\+[1-9][0-9]{6,14}"))) {
                    OutlinedButton(onClick = { openLink("https://wa.me/${wa.drop(1)}") }, modifier = Modifier.fillMaxWidth()) { Text("Open WhatsApp") }
                }
                val phone = c.optString("hotline_number")
                if (c.optBoolean("hotline_enabled") && phone.matches(Regex("\\+[1-9][0-9]{6,14}"))) {
                    OutlinedButton(onClick = { try { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))) } catch (_: Exception) { notice.value = pick(bn, "Unable to open dialer", "কল অপশন উপলব্ধ নয়") } }, modifier = Modifier.fillMaxWidth()) { Text(pick(bn, "Call Hotline", "হটলাইনে কল করুন")) }
                }
                val group = c.optString("group_url")
                // Only an https chat.whatsapp.com link followed by 10 to 100 letters or digits
                // passes. A trailing slash or query string hides the button.
                if (c.optBoolean("group_enabled") && group.matches(Regex("https://chat\\.whatsapp\\.com/[A-Za-z0-9]{10,100}"))) {
                    OutlinedButton(onClick = { openLink(group) }, modifier = Modifier.fillMaxWidth()) { Text(pick(bn, "WhatsApp Group", "হোয়াটসঅ্যাপ গ্রুপ")) }
                }
                if (c.optBoolean("chatbot_enabled") || c.optBoolean("live_chat_enabled")) {
                    Button(onClick = {
                        run {
                            // The created conversation's response is discarded, and only the list
                            // returned by conversations() is stored.
                            withContext(Dispatchers.IO) { chatApi.createConversation() }
                            convs.value = withContext(Dispatchers.IO) { chatApi.conversations() }
                            showChat.value = true
                        }
                    }, enabled = !busy.value, modifier = Modifier.fillMaxWidth()) { Text(pick(bn, "Chat with Assistant", "চ্যাট শুরু করুন")) }
                }
            }
            if (showChat.value) {
                Button(onClick = {
                    run {
                        // getString throws if the response lacks chat_id. That exception reaches
                        // run's generic branch and shows the unavailable notice, leaving chatId
                        // unchanged.
                        val createdId = withContext(Dispatchers.IO) { chatApi.createConversation().getString("chat_id") }
                        chatId.value = createdId
                        msgs.value = withContext(Dispatchers.IO) { chatApi.messages(createdId) }
                    }
                }, enabled = !busy.value) { Text(pick(bn, "Request Human Support", "মানব সহায়তা অনুরোধ করুন")) }
                for (i in 0 until convs.value.length()) {
                    val item = convs.value.getJSONObject(i)
                    TextButton(onClick = {
                        run {
                            // optString gives an empty id when chat_id is missing, and a blank
                            // chatId keeps the private conversation section hidden.
                            val id = item.optString("chat_id"); chatId.value = id; msgs.value = withContext(Dispatchers.IO) { chatApi.messages(id) }
                        }
                    }, enabled = !busy.value) { Text("${item.optString("status").uppercase()}: ${item.optString("last_message")}") }
                }
            }
            if (chatId.value.isNotBlank()) {
                Text(pick(bn, "Private Conversation", "ব্যক্তিগত কথোপকথন"))
                TextButton(onClick = {
                    run { msgs.value = withContext(Dispatchers.IO) { chatApi.messages(chatId.value) } }
                }, enabled = !busy.value) { Text(pick(bn, "Refresh Messages", "বার্তা রিফ্রেশ করুন")) }
                for (i in 0 until msgs.value.length()) {
                    val item = msgs.value.getJSONObject(i)
                    // Any sender_type other than bot or agent, including a missing one, is
                    // labelled as the user.
                    Text(when(item.optString("sender_type")) { "bot" -> "Support Assistant"; "agent" -> "Support Team"; else -> pick(bn, "You", "আপনি") }, color = MaterialTheme.colorScheme.primary)
                    Text(item.optString("message"))
                }
                // An edit that would exceed 2000 characters is rejected whole, for example an
                // oversized paste, so the field keeps its previous text.
                OutlinedTextField(value = draft.value, onValueChange = { if (it.length <= 2000) draft.value = it }, label = { Text(pick(bn, "Message", "বার্তা")) }, enabled = !busy.value, modifier = Modifier.fillMaxWidth())
                Button(onClick = {
                    run {
                        // If cleaning yields an empty string, the lambda returns without a request
                        // and the draft stays as typed.
                        val cleaned = SupportChatApi.cleanText(draft.value, 2000); if (cleaned.isEmpty()) return@run
                        // The reply from sendMessage replaces the whole message list. The draft is
                        // cleared only after the send succeeds, so a failed send keeps the text
                        // for a retry.
                        msgs.value = withContext(Dispatchers.IO) { chatApi.sendMessage(chatId.value, cleaned) }; draft.value = ""
                    }
                }, enabled = !busy.value && draft.value.isNotBlank(), modifier = Modifier.fillMaxWidth()) { Text(pick(bn, "Send Securely", "নিরাপদে পাঠান")) }
            }
            Text(pick(bn, "Never share passwords, PINs, OTPs or identity documents.", "পাসওয়ার্ড, পিন, ওটিপি বা পরিচয়পত্র শেয়ার করবেন না।"), style = MaterialTheme.typography.bodySmall)
        }
    }
}
