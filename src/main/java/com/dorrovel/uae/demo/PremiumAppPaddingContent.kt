package com.dorrovel.uae.demo

import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import org.json.JSONArray
import org.json.JSONObject

// Padded body of the PremiumApp screen; holds the state and helpers captured from the screen.
private abstract class PremiumAppPaddingContent(
    private val phaseDelegate: MutableState<String>,
    private val scroll: ScrollState,
    private val signedInDelegate: MutableState<Boolean>,
    private val bnDelegate: MutableState<Boolean>,
    private val busyDelegate: MutableState<Boolean>,
    private val run: (() -> String, (Result<String>) -> Unit) -> Unit,
    private val loginPrefs: SharedPreferences,
    private val api: AccountApi,
    private val noticeDelegate: MutableState<String>,
    private val nameDelegate: MutableState<String>,
    private val mobileDelegate: MutableState<String>,
    private val emailDelegate: MutableState<String>,
    private val registrationFixtureDelegate: MutableState<String>,
    private val registrationPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val registrationDocumentDelegate: MutableState<Uri?>,
    private val passwordDelegate: MutableState<String>,
    private val showRegistrationPasswordDelegate: MutableState<Boolean>,
    private val confirmPasswordDelegate: MutableState<String>,
    private val showConfirmPasswordDelegate: MutableState<Boolean>,
    private val sampleConsentDelegate: MutableState<Boolean>,
    private val customerInfoDelegate: MutableState<JSONObject?>,
    private val bankLogosDelegate: MutableState<Map<String, ByteArray>>,
    private val challengeDelegate: MutableState<String>,
    private val otpDelegate: MutableState<String>,
    private val syntheticCodeDelegate: MutableState<String?>,
    private val devStateDelegate: MutableState<JSONObject?>,
    private val pageDelegate: MutableState<String>,
    private val rowsDelegate: MutableState<JSONArray>,
    private val methodsDelegate: MutableState<JSONArray>,
    private val devAccountsDelegate: MutableState<JSONArray>,
    private val banksDelegate: MutableState<JSONArray>,
    private val overviewDelegate: MutableState<JSONObject?>,
    private val accountDelegate: MutableState<String>,
    private val bankDelegate: MutableState<String>,
    private val subjectDelegate: MutableState<String>,
    private val messageDelegate: MutableState<String>,
    private val amountDelegate: MutableState<String>,
    private val selectedDelegate: MutableState<String>,
    private val ticketDelegate: MutableState<String?>,
    private val keyDelegate: MutableState<String>,
    private val providerRatesDelegate: MutableState<JSONArray>,
    private val historyKindDelegate: MutableState<String>,
    private val clipboard: ClipboardManager,
    private val providerDelegate: MutableState<String>,
) : (PaddingValues, Composer, Int) -> Unit
