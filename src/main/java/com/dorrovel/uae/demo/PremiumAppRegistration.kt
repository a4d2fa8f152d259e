/*
 * Builds the preview-account registration form and turns what the user entered into one
 * registration request. Form reads and writes MutableState holders from PremiumAppPanel through
 * small accessor helpers, and keeps the document type, local mobile digits and back-side Uri in
 * its own remembered state. On submit, submitRegistration copies the form into a JSON body, clears
 * both password fields and passes premiumAppCall a request block and a response handler. The block
 * encodes each chosen document with encodeDocument, attaches it and posts to auth/mobile/register.
 * The response flags decide whether the phase returns to public login and which notice is shown.
 */
package com.dorrovel.uae.demo

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

// Registration form state accessors, document encoding and the registration submission flow.
internal object PremiumAppRegistration {
    /**
     * Phase value written after a successful registration and by the back button, so both paths
     * land on the same login phase.
     */
    private const val PhasePublicLogin = "PublicMobileLogin"

    /**
     * Within this object it is read only by the debug gallery check in encodeDocument. Requests go
     * through the AccountApi passed to submitRegistration.
     */
    private const val ApiRoot = "http://127.0.0.1:3129"

    /**
     * Fixture name for the ID path. The passport path uses the literal "SAMPLE-PASSPORT" in both
     * the radio handler and the request block, so the two places must be changed together.
     */
    private const val FixtureSample = "SAMPLE-UAE-ID"

    /**
     * These setters write Compose state, so any composable reading the same holder recomposes
     * after the write.
     */
    private fun setRegistrationFixture(registrationFixtureState: MutableState<String>, value: String) {
        registrationFixtureState.value = value
    }

    private fun setMobile(mobileState: MutableState<String>, value: String) {
        mobileState.value = value
    }

    private fun setPhase(phaseState: MutableState<String>, value: String) {
        phaseState.value = value
    }

    private fun setNotice(noticeState: MutableState<String>, value: String) {
        noticeState.value = value
    }

    /**
     * Takes the fixture before the state holder, the reverse of setRegistrationFixture's order.
     */
    private fun selectFixture(fixture: String, registrationFixtureState: MutableState<String>) = setRegistrationFixture(registrationFixtureState, fixture)

    private fun readLegalName(legalNameState: MutableState<String>): String = legalNameState.value

    private fun writeLegalName(legalNameState: MutableState<String>, value: String) {
        legalNameState.value = value
    }

    private fun readLocalMobile(localMobileState: MutableState<String>): String = localMobileState.value

    private fun writeLocalMobile(localMobileState: MutableState<String>, value: String) {
        localMobileState.value = value
    }

    private fun readRegPassword(regPasswordState: MutableState<String>): String = regPasswordState.value

    private fun writeRegPassword(regPasswordState: MutableState<String>, value: String) {
        regPasswordState.value = value
    }

    private fun readRegConfirm(regConfirmState: MutableState<String>): String = regConfirmState.value

    private fun writeRegConfirm(regConfirmState: MutableState<String>, value: String) {
        regConfirmState.value = value
    }

    private fun readConsent(consentState: MutableState<Boolean>): Boolean = consentState.value

    private fun writeConsent(consentState: MutableState<Boolean>, value: Boolean) {
        consentState.value = value
    }

    internal fun readShowPass(showPassState: MutableState<Boolean>): Boolean = showPassState.value

    internal fun writeShowPass(showPassState: MutableState<Boolean>, value: Boolean) {
        showPassState.value = value
    }

    internal fun readShowConfirm(showConfirmState: MutableState<Boolean>): Boolean = showConfirmState.value

    internal fun writeShowConfirm(showConfirmState: MutableState<Boolean>, value: Boolean) {
        showConfirmState.value = value
    }

    internal fun readDocType(docTypeState: MutableState<String>): String = docTypeState.value

    private fun writeDocType(docTypeState: MutableState<String>, value: String) {
        docTypeState.value = value
    }

    private fun readSampleSelected(sampleSelectedState: MutableState<Boolean>): Boolean = sampleSelectedState.value

    private fun writeSampleSelected(sampleSelectedState: MutableState<Boolean>, value: Boolean) {
        sampleSelectedState.value = value
    }

    private fun readSampleBack(sampleBackState: MutableState<Boolean>): Boolean = sampleBackState.value

    private fun writeSampleBack(sampleBackState: MutableState<Boolean>, value: Boolean) {
        sampleBackState.value = value
    }

    /**
     * Within this object writeFrontUri is only used to clear the front document. Form reads the
     * value from the panel's registrationDocumentDelegate.
     */
    internal fun readFrontUri(frontUriState: MutableState<Uri?>): Uri? = frontUriState.value

    private fun writeFrontUri(frontUriState: MutableState<Uri?>, value: Uri?) {
        frontUriState.value = value
    }

    internal fun readBackUri(backUriState: MutableState<Uri?>): Uri? = backUriState.value

    private fun writeBackUri(backUriState: MutableState<Uri?>, value: Uri?) {
        backUriState.value = value
    }

    /**
     * Reads the document at uri into memory and checks its type, its size and its content against
     * the slot. It returns {slot, mime, data}, with data as Base64. Every rejection throws
     * IllegalArgumentException with a short message, so a bad file stops the request block before
     * any network call.
     */
    private fun encodeDocument(documentContext: Context, uri: Uri, slot: String): JSONObject {
        val resolver = documentContext.contentResolver
        // A provider that reports no MIME type is rejected outright, before any bytes are read.
        val mime = resolver.getType(uri) ?: throw IllegalArgumentException("Unknown file format")
        // Same four types the Form pickers offer. The check is repeated here because the picker
        // filter does not stop other content types from arriving.
        require(mime in listOf("image/jpeg", "image/png", "image/webp", "application/pdf")) { "Unsupported file format" }
        val bytes = resolver.openInputStream(uri)?.use { input ->
            val output = ByteArrayOutputStream()
            // DEFAULT_BUFFER_SIZE is Kotlin's 8 KiB, so a 5 MB file takes about 640 reads.
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                // Checked before each write, so the buffer never goes over 5 × 1024 × 1024 =
                // 5,242,880 bytes. A file of exactly that size passes; one byte more fails on the
                // read that would cross the limit.
                require(output.size() + count <= 5 * 1024 * 1024) { "Maximum file size 5 MB" }
                output.write(buffer, 0, count)
            }
            // Returned from inside use, so the input stream is closed whether the loop finishes or
            // a require throws.
            output.toByteArray()
        } ?: throw IllegalArgumentException("Unable to read file")
        // A zero-byte stream passes the size loop, so emptiness gets its own check.
        require(bytes.isNotEmpty()) { "Empty document" }
        // Lowercase hex SHA-256, 64 characters. Java's %02x gives two digits even for negative
        // Byte values, so the string lines up with the map entries below.
        val hash = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        // Keyed by slot name. The keys must match the slot strings passed in submitRegistration
        // ("passport", "id_front", "id_back").
        val approved = mapOf(
            "passport" to "6343c111ff02f7be08fccad280bd5abb6476b5b4d831cd76161597ac33c34488",
            "id_front" to "eb4b91c998dd96983b154e2128fd4125b6fbe22a52b173982763e1f10b68c6b9",
            "id_back" to "fb07102be9d6757945ba9697484a5947a1a996cc83af1b3e1ba3c656437f1280",
        )
        // Debug builds against the local API accept any gallery image; otherwise only known preview files pass.
        val localGalleryPreview = BuildConfig.DEBUG && ApiRoot.trimEnd('/') == "http://127.0.0.1:3129"
        // A PDF never matches this branch, so a PDF is accepted only when its hash matches the
        // slot's entry.
        val galleryImage = mime in listOf("image/jpeg", "image/png", "image/webp")
        // A slot with no map entry gives null, which no hash equals, so only the gallery branch
        // can accept it.
        require((localGalleryPreview && galleryImage) || hash == approved[slot]) { "Only approved preview files accepted" }
        // NO_WRAP keeps the Base64 on one line with no newlines. Three bytes become four
        // characters.
        return JSONObject().put("slot", slot).put("mime", mime).put("data", Base64.encodeToString(bytes, Base64.NO_WRAP))
    }

    /**
     * Called when the document type changes. Clearing both Uris and both sample flags stops a file
     * picked for one type from being submitted as part of the other.
     */
    private fun resetDocumentSelection(
        item: String,
        docTypeState: MutableState<String>,
        sampleSelectedState: MutableState<Boolean>,
        sampleBackState: MutableState<Boolean>,
        frontUriState: MutableState<Uri?>,
        backUriState: MutableState<Uri?>,
    ) {
        writeDocType(docTypeState, item)
        writeSampleSelected(sampleSelectedState, false)
        writeSampleBack(sampleBackState, false)
        writeFrontUri(frontUriState, null)
        writeBackUri(backUriState, null)
    }

    private fun submitRegistration(
        normalized: String,
        legalNameState: MutableState<String>,
        regPasswordState: MutableState<String>,
        regConfirmState: MutableState<String>,
        frontUriState: MutableState<Uri?>,
        backUriState: MutableState<Uri?>,
        docTypeState: MutableState<String>,
        api: AccountApi,
        documentContext: Context,
        mobileState: MutableState<String>,
        phaseState: MutableState<String>,
        bnState: MutableState<Boolean>,
        noticeState: MutableState<String>,
        run: (() -> String, (Result<String>) -> Unit) -> Unit,
        busyState: MutableState<Boolean>,
        loginPrefs: SharedPreferences,
        customerInfoState: MutableState<JSONObject>,
        bankLogosState: MutableState<Map<String, ByteArray>>,
        confirmPasswordState: MutableState<String>,
        sampleConsentState: MutableState<Boolean>,
        challengeState: MutableState<String>,
        otpState: MutableState<String>,
        syntheticCodeState: MutableState<String>,
        devStateState: MutableState<JSONObject>,
        signedInState: MutableState<Boolean>,
        pageState: MutableState<String>,
        rowsState: MutableState<JSONArray>,
        methodsState: MutableState<JSONArray>,
        devAccountsState: MutableState<JSONArray>,
        banksState: MutableState<JSONArray>,
        overviewState: MutableState<JSONObject>,
        nameState: MutableState<String>,
        emailState: MutableState<String>,
        passwordState: MutableState<String>,
        accountState: MutableState<String>,
        bankState: MutableState<String>,
        subjectState: MutableState<String>,
        messageState: MutableState<String>,
        amountState: MutableState<String>,
        selectedState: MutableState<String>,
        ticketState: MutableState<String>,
        keyState: MutableState<String>,
    ) {
        // Built before premiumAppCall so it holds the values at click time. The name is trimmed,
        // the mobile arrives already normalized and acceptUnverified is always true.
        val body = JSONObject()
            .put("name", readLegalName(legalNameState).trim())
            .put("mobile", normalized)
            .put("password", readRegPassword(regPasswordState))
            .put("confirmPassword", readRegConfirm(regConfirmState))
            .put("acceptUnverified", true)
        // Uris and type are copied into locals so the request block uses what was chosen at click
        // time, even if the form state changes while the call runs.
        val selectedFront = readFrontUri(frontUriState)
        val selectedBack = readBackUri(backUriState)
        val selectedType = readDocType(docTypeState)
        // The password fields are cleared before the call is handed to premiumAppCall, whatever its
        // outcome. The values already copied into body are still sent.
        writeRegPassword(regPasswordState, "")
        writeRegConfirm(regConfirmState, "")
        // The shared panel state holders are passed through unchanged. The first lambda produces
        // the response string and the second receives it.
        premiumAppCall(
            run,
            busyState,
            noticeState,
            loginPrefs,
            api,
            customerInfoState,
            bankLogosState,
            confirmPasswordState,
            sampleConsentState,
            mobileState,
            challengeState,
            otpState,
            syntheticCodeState,
            devStateState,
            signedInState,
            phaseState,
            pageState,
            rowsState,
            methodsState,
            devAccountsState,
            banksState,
            overviewState,
            nameState,
            emailState,
            passwordState,
            accountState,
            bankState,
            subjectState,
            messageState,
            amountState,
            selectedState,
            ticketState,
            keyState,
            bnState,
            {
                // Encoding runs inside the request block, not on click. A rejected file therefore
                // shows up through premiumAppCall after the password fields are already empty.
                val documents = JSONArray()
                if (selectedType == "Passport") {
                    // Form enables submit only when documentsChosen holds, so these Uris are
                    // normally non-null. A null one throws IllegalArgumentException here.
                    documents.put(encodeDocument(documentContext, requireNotNull(selectedFront), "passport"))
                    // The fixture is put into body only inside the block, after the document for
                    // that type has encoded without error.
                    body.put("fixture", "SAMPLE-PASSPORT")
                } else {
                    documents.put(encodeDocument(documentContext, requireNotNull(selectedFront), "id_front"))
                    documents.put(encodeDocument(documentContext, requireNotNull(selectedBack), "id_back"))
                    body.put("fixture", FixtureSample)
                }
                body.put("documents", documents)
                // The raw response string goes straight to the handler below, which parses it as a
                // JSON object.
                api.request("auth/mobile/register", "POST", body)
            },
            { response: String ->
                val registration = JSONObject(response)
                // The branches are checked in order. If both flags are true, accountCreated wins.
                // Missing or non-boolean flags count as false through optBoolean's default.
                when {
                    registration.optBoolean("accountCreated", false) -> {
                        // Stores the normalized number, for example +971501234567, in the shared
                        // mobile state before the phase switches to login.
                        setMobile(mobileState, normalized)
                        setPhase(phaseState, PhasePublicLogin)
                        setNotice(noticeState, localized(bnState, "Preview account created. Please sign in.", "\u0985\u09cd\u09af\u09be\u0995\u09be\u0989\u09a8\u09cd\u099f \u09a4\u09c8\u09b0\u09bf \u09b9\u09df\u09c7\u099b\u09c7\u0964 \u09b2\u0997\u0987\u09a8 \u0995\u09b0\u09c1\u09a8\u0964"))
                    }
                    // Handled the same way as a created account except for the notice text.
                    registration.optBoolean("reviewRequired", false) -> {
                        setMobile(mobileState, normalized)
                        setPhase(phaseState, PhasePublicLogin)
                        setNotice(noticeState, localized(bnState, "Application received. Review required.", "\u0986\u09ac\u09c7\u09a6\u09a8 \u0997\u09cd\u09b0\u09b9\u09a3 \u0995\u09b0\u09be \u09b9\u09df\u09c7\u099b\u09c7\u0964 \u09aa\u09b0\u09cd\u09af\u09be\u09b2\u09cb\u099a\u09a8\u09be \u09aa\u09cd\u09b0\u09df\u09cb\u099c\u09a8\u0964"))
                    }
                    else -> setNotice(noticeState, localized(bnState, "Registration not confirmed.", "\u09b0\u09c7\u099c\u09bf\u09b8\u09cd\u099f\u09cd\u09b0\u09c7\u09b6\u09a8 \u09a8\u09bf\u09b6\u09cd\u099a\u09bf\u09a4 \u09b9\u09df\u09a8\u09bf\u0964"))
                }
            },
        )
    }

    /** The registration page: the form's fields, the document pickers and submit. */
    @Composable
    internal fun Form(panel: PremiumAppPanel) = with(panel) {
        // Captured during composition for encodeDocument's ContentResolver access when submit
        // runs.
        val documentContext = LocalContext.current
        // Local to this composable. The typed digits are kept across recompositions but lost when
        // Form leaves the composition.
        val localMobileState = remember { mutableStateOf("") }
        // Starts on Passport, so at first only the single front picker is shown and required.
        val docTypeState = remember { mutableStateOf("Passport") }
        val sampleSelectedState = remember { mutableStateOf(false) }
        val sampleBackState = remember { mutableStateOf(false) }
        val backUriState = remember { mutableStateOf<Uri?>(null) }
        // The front (or passport) document comes through the screen's picker, the back through this one.
        val backPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) writeBackUri(backUriState, uri)
        }
        // While a call is busy, every input, the type radios and the pickers are disabled.
        val enabled = !busyDelegate.value
        Text(localized(bnDelegate, "Create preview account", "প্রিভিউ অ্যাকাউন্ট খুলুন"), fontWeight = FontWeight.Bold)
        CompactField(readLegalName(nameDelegate), { writeLegalName(nameDelegate, it) }, localized(bnDelegate, "Legal name", "আইনগত নাম"), enabled)
        CompactField(readLocalMobile(localMobileState), { writeLocalMobile(localMobileState, it) }, localized(bnDelegate, "Mobile (+971)", "মোবাইল (+971)"), enabled)
        // The last argument hides the text while showPass is false. The toggle below flips it.
        CompactField(readRegPassword(passwordDelegate), { writeRegPassword(passwordDelegate, it) }, localized(bnDelegate, "Password", "পাসওয়ার্ড"), enabled, !readShowPass(showRegistrationPasswordDelegate))
        TextButton({ writeShowPass(showRegistrationPasswordDelegate, !readShowPass(showRegistrationPasswordDelegate)) }) {
            Text(if (readShowPass(showRegistrationPasswordDelegate)) localized(bnDelegate, "Hide password", "পাসওয়ার্ড লুকান") else localized(bnDelegate, "Show password", "পাসওয়ার্ড দেখান"))
        }
        CompactField(readRegConfirm(confirmPasswordDelegate), { writeRegConfirm(confirmPasswordDelegate, it) }, localized(bnDelegate, "Confirm password", "পাসওয়ার্ড নিশ্চিত করুন"), enabled, !readShowConfirm(showConfirmPasswordDelegate))
        TextButton({ writeShowConfirm(showConfirmPasswordDelegate, !readShowConfirm(showConfirmPasswordDelegate)) }) {
            Text(if (readShowConfirm(showConfirmPasswordDelegate)) localized(bnDelegate, "Hide confirmation", "নিশ্চিতকরণ লুকান") else localized(bnDelegate, "Show confirmation", "নিশ্চিতকরণ দেখান"))
        }
        listOf("Passport", "ID").forEach { item ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                RadioButton(readDocType(docTypeState) == item, {
                    // Clears the panel's front-document holder and this form's back Uri, then
                    // records the new type.
                    resetDocumentSelection(item, docTypeState, sampleSelectedState, sampleBackState, registrationDocumentDelegate, backUriState)
                    // Stored in registrationFixtureDelegate. The request block sets the body's
                    // fixture separately from the type it reads at submit time.
                    selectFixture(if (item == "Passport") "SAMPLE-PASSPORT" else FixtureSample, registrationFixtureDelegate)
                }, enabled = enabled)
                Text(item)
            }
        }
        val passport = readDocType(docTypeState) == "Passport"
        // Matches encodeDocument's accepted list, so the picker offers only types that can pass
        // the MIME check.
        val documentTypes = arrayOf("image/jpeg", "image/png", "image/webp", "application/pdf")
        OutlinedButton({ registrationPicker.launch(documentTypes) }, enabled = enabled) {
            Text((if (passport) localized(bnDelegate, "Passport", "পাসপোর্ট") else localized(bnDelegate, "ID front", "আইডির সামনে")) + ": " +
                if (readFrontUri(registrationDocumentDelegate) != null) localized(bnDelegate, "selected", "নির্বাচিত") else localized(bnDelegate, "choose file", "ফাইল বাছুন"))
        }
        if (!passport) {
            OutlinedButton({ backPicker.launch(documentTypes) }, enabled = enabled) {
                Text(localized(bnDelegate, "ID back", "আইডির পেছনে") + ": " +
                    if (readBackUri(backUriState) != null) localized(bnDelegate, "selected", "নির্বাচিত") else localized(bnDelegate, "choose file", "ফাইল বাছুন"))
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(readConsent(sampleConsentDelegate), { writeConsent(sampleConsentDelegate, it) }, enabled = enabled)
            Text(localized(bnDelegate, "I understand this is a preview with test data", "আমি বুঝি এটি পরীক্ষামূলক তথ্যসহ প্রিভিউ"), fontSize = 12.sp)
        }
        // Passport needs only the front file; ID needs both. For example, an ID type with a front
        // file but no back gives false and keeps submit disabled.
        val documentsChosen = readFrontUri(registrationDocumentDelegate) != null && (passport || readBackUri(backUriState) != null)
        // Submit needs three things: no busy call, the consent box ticked and the required
        // documents chosen.
        Primary(localized(bnDelegate, "Create account", "অ্যাকাউন্ট খুলুন"), enabled && readConsent(sampleConsentDelegate) && documentsChosen) {
            // Mobile normalization example: " 0501234567 " is trimmed, then one leading 0 is
            // removed, giving "+971501234567". nameDelegate, passwordDelegate and
            // confirmPasswordDelegate each fill both a form slot and a panel slot.
            submitRegistration(
                "+971" + readLocalMobile(localMobileState).trim().removePrefix("0"), nameDelegate, passwordDelegate,
                confirmPasswordDelegate, registrationDocumentDelegate, backUriState, docTypeState, api, documentContext,
                mobileDelegate, phaseDelegate, bnDelegate, noticeDelegate, run, busyDelegate, loginPrefs, customerInfoDelegate,
                bankLogosDelegate, confirmPasswordDelegate, sampleConsentDelegate, challengeDelegate, otpDelegate,
                syntheticCodeDelegate, devStateDelegate, signedInDelegate, pageDelegate, rowsDelegate, methodsDelegate,
                devAccountsDelegate, banksDelegate, overviewDelegate, nameDelegate, emailDelegate, passwordDelegate,
                accountDelegate, bankDelegate, subjectDelegate, messageDelegate, amountDelegate, selectedDelegate,
                ticketDelegate, keyDelegate,
            )
        }
        // Switches to the login phase without clearing anything. The panel-held fields keep their
        // values; the remembered local fields are lost once Form leaves the composition.
        TextButton({ setPhase(phaseDelegate, PhasePublicLogin) }) { Text(localized(bnDelegate, "Back to sign-in", "সাইন ইনে ফিরুন")) }
    }
}
