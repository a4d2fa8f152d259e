/*
 * Renders an account card from an optional JSON object, with text details on the left and a QR
 * preview on the right. Each value is read with optString or optBoolean, then filtered by blank
 * checks, checks for the literal text "null" or regex patterns. A value that fails its filter
 * shows as "Not configured" or "Unavailable". A copy button appears only when its value matches
 * its pattern. The QR bitmap is kept with remember keyed on the test reference, so it is rebuilt
 * only when that reference changes.
 */
package com.dorrovel.uae.demo

import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.json.JSONObject

/**
 * Every read of account uses a safe call, so a null account gives the fallback text in every slot
 * rather than a crash.
 */
internal class PremiumAppAccountContent(
    private val account: JSONObject?,
    private val clipboard: ClipboardManager,
) {
    @Composable
    operator fun invoke() {
        // This is empty when account is null or the key is missing. An empty string fails both
        // TEST- checks below, which hides the reference copy button and the QR code.
        val testReference =
            account?.optString("test_reference").orEmpty()
        Row(
            modifier = Modifier.padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(
                    text = "Company Account",
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(text = "Account Name", color = Ink, fontSize = 10.sp)
                // Strips a leading TEST and dash, ignoring case and spaces around the dash, so
                // "test - Main" becomes "Main". If nothing is left, or the text is literally
                // "null", the fallback is shown.
                Text(
                    text = account
                        ?.optString("label")
                        ?.replaceFirst(Regex("(?i)^TEST\\s*-\\s*"), "")
                        ?.takeIf(String::isNotBlank)
                        ?.takeUnless { it == "null" }
                        ?: "Not configured",
                    fontSize = 12.sp,
                )
                Text(text = "Account Reference", color = Ink, fontSize = 10.sp)
                // The blank and "null" checks run before the swap. replaceFirst changes the first
                // "TEST-" anywhere in the text, so "TEST-AB12" displays as "GM-AB12".
                Text(
                    text = account
                        ?.optString("test_reference")
                        ?.takeIf(String::isNotBlank)
                        ?.takeUnless { it == "null" }
                        ?.replaceFirst("TEST-", "GM-")
                        ?: "Not configured",
                    fontSize = 12.sp,
                )
                Text(text = "Preview Account Number", fontSize = 10.sp)
                val sampleAccountNumber =
                    account?.optString("sample_account_number").orEmpty()
                // The value must be GM- followed by 6 to 20 digits. A missing key gives an empty
                // string, which fails.
                val samplePatternValid =
                    Regex("""^GM-[0-9]{6,20}$""")
                        .matches(sampleAccountNumber)
                val sampleDisplay = when {
                    samplePatternValid -> {
                        val digits =
                            sampleAccountNumber.removePrefix("GM-")
                        // Exactly 12 digits starting with 9715 are shown with a plus sign, so
                        // "GM-971500000000" displays as "Sample: +971500000000". Other valid
                        // values, such as "GM-123456", are shown unchanged.
                        if (Regex("""^9715[0-9]{8}$""").matches(digits)) {
                            "Sample: +$digits"
                        } else {
                            sampleAccountNumber
                        }
                    }
                    else -> "Not configured"
                }
                Text(
                    text = sampleDisplay,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
                if (samplePatternValid) {
                    // This reads the composition-local clipboard, not the constructor's clipboard.
                    // It copies the full GM- value, not the "Sample:" text shown.
                    val sampleClipboard = LocalClipboardManager.current
                    TextButton(
                        onClick = {
                            sampleClipboard.setText(AnnotatedString(sampleAccountNumber))
                        },
                    ) {
                        Text("Copy Sample Number")
                    }
                }
                // The value must be TEST- followed by 3 to 60 uppercase letters, digits or
                // hyphens. The raw TEST- form is copied, although the text above shows the GM-
                // form.
                val testReferenceValid =
                    Regex("""^TEST-[A-Z0-9-]{3,60}$""")
                        .matches(testReference)
                if (testReferenceValid) {
                    TextButton(
                        onClick = {
                            clipboard.setText(AnnotatedString(testReference))
                        },
                    ) {
                        Text("Copy Preview Reference")
                    }
                }
            }
            Column(
                modifier = Modifier.width(76.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Preview QR", fontSize = 11.sp, fontWeight = FontWeight.Bold)
                // The == true comparison treats a null account the same as a false or missing
                // flag.
                val sampleQrEnabled =
                    account?.optBoolean("sample_qr_enabled", false) == true
                val sampleReferenceValid =
                    Regex("""^TEST-[A-Z0-9-]{3,60}$""")
                        .matches(testReference)
                // The QR code is drawn only when the flag is on and the reference passes the same
                // pattern as the copy button.
                if (sampleQrEnabled && sampleReferenceValid) {
                    // Renders the QR matrix into a bitmap; null when encoding fails.
                    val bitmap =
                        remember(testReference) {
                            // Any exception from encoding or bitmap creation becomes null, and the
                            // UI then shows "Unavailable".
                            runCatching {
                                val size = 256
                                val matrix =
                                    QRCodeWriter().encode(
                                        "GMU-PREVIEW:$testReference",
                                        BarcodeFormat.QR_CODE,
                                        size,
                                        size,
                                    )
                                Bitmap
                                    .createBitmap(
                                        size,
                                        size,
                                        Bitmap.Config.ARGB_8888,
                                    ).also { created ->
                                        for (y in 0 until size) {
                                            for (x in 0 until size) {
                                                // Each true cell of the 256 by 256 matrix becomes a
                                                // black pixel, and each other cell becomes white.
                                                // That is 65,536 setPixel calls, which run only when
                                                // the remember key changes.
                                                created.setPixel(
                                                    x,
                                                    y,
                                                    if (matrix[x, y]) {
                                                        AndroidColor.BLACK
                                                    } else {
                                                        AndroidColor.WHITE
                                                    },
                                                )
                                            }
                                        }
                                    }.asImageBitmap()
                            }.getOrNull()
                        }
                    if (bitmap != null) {
                        // The 256-pixel bitmap is drawn scaled down to the 76.dp width of this
                        // column.
                        Image(
                            bitmap = bitmap,
                            contentDescription = "Sample QR - Not for payment",
                            modifier = Modifier.size(76.dp),
                        )
                        Text("Preview Only", color = Ink, fontSize = 9.sp)
                    } else {
                        Text("Unavailable", color = Ink, fontSize = 10.sp)
                    }
                } else {
                    // This shows when the flag is off or the reference does not match the pattern.
                    Text("Unavailable", color = Ink, fontSize = 10.sp)
                }
            }
        }
    }
}
