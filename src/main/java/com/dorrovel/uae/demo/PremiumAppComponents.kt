package com.dorrovel.uae.demo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// Shared colours, texts and small controls of the PremiumApp screens.
internal val Ink = Color(0xFF4A5568)
/**
 * Fills every Primary button, and marks a NeutralMark circle whose provider has a logo URL.
 */
internal val Emerald = Color(0xFF047857)

/** English or Bengali text by the screen's language flag. */
internal fun localized(bn: MutableState<Boolean>, english: String, bengali: String) = if (bn.value) bengali else english

/**
 * Spans the full width; with enabled false the Button ignores clicks and uses its disabled
 * colours.
 */
@Composable
internal fun Primary(text: String, enabled: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = Emerald),
    ) { Text(text) }
}

/**
 * With masked set, only the display is replaced by dots; onValue still gets the typed text.
 * singleLine keeps Enter from adding a line.
 */
@Composable
internal fun CompactField(value: String, onValue: (String) -> Unit, label: String, enabled: Boolean, masked: Boolean = false) {
    OutlinedTextField(
        value = value,
        onValueChange = onValue,
        label = { Text(label) },
        enabled = enabled,
        singleLine = true,
        visualTransformation = if (masked) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth(),
    )
}

/** A plain initial in a circle in place of a logo: emerald when a logo URL is set, grey without. */
@Composable
internal fun NeutralMark(name: String, logoUrl: String?) {
    // Only whether logoUrl is null matters here; the URL is never loaded, so any non-null value
    // gives the emerald circle.
    Surface(Modifier.size(28.dp), shape = CircleShape, color = if (logoUrl != null) Emerald else Ink) {
        Box(contentAlignment = Alignment.Center) {
            // take(1) of an empty name is empty, so the circle is then blank; "alpha" shows "A".
            Text(name.take(1).uppercase(), color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/** One provider of the home grid with its AED to BDT rate, or a note that none is set. */
@Composable
internal fun PremiumProviderCard(provider: String, rate: JSONObject?) {
    Column(
        Modifier.padding(6.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        NeutralMark(provider, rate?.optString("logo_url")?.takeIf { it.startsWith("https://") })
        Text(provider, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        // A missing or blank rate falls back to "No rate set"; rate "32.85" gives "1 AED = 32.85
        // BDT", with the value shown exactly as the server sent it.
        Text(
            rate?.optString("rate")?.takeIf(String::isNotBlank)?.let { "1 AED = $it BDT" } ?: "No rate set",
            color = Ink,
            fontSize = 10.sp,
        )
    }
}
