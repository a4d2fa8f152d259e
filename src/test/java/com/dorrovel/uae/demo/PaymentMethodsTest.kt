/*
 * Tests PaymentMethods.parse and readLimited directly on JSON text, with method building one
 * object and adding logo_url only when one is given. The cases cover trimming of fields, which
 * logo URLs survive as logoUrl, the shapes and field rules that make parse throw JSONException,
 * and the character cap on what is read.
 */
package com.dorrovel.uae.demo

import java.io.StringReader
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PaymentMethodsTest {
    /**
     * Values are pasted into the JSON unescaped, so they must hold no quotes or backslashes.
     */
    private fun method(name: String = "BOTIM Money", country: String = "AE", currency: String = "AED", logo: String? = null) =
        """{"name":"$name","country":"$country","currency":"$currency"${logo?.let { ""","logo_url":"$it"""" } ?: ""}}"""

    @Test
    fun parseTrimsFieldsAndKeepsOnlySafeLogos() {
        val methods = PaymentMethods.parse(
            "[" + listOf(
                method(name = "  ADCB ", logo = "https://cdn.example.com/adcb.png"),
                method(logo = "http://cdn.example.com/plain.png"),
                method(logo = "https://user@cdn.example.com/x.png"),
                method(logo = "https:///no-host"),
            ).joinToString(",") + "]",
        )
        assertEquals(PaymentMethod("ADCB", "AE", "AED", "https://cdn.example.com/adcb.png"), methods[0])
        methods.drop(1).forEach { assertNull(it.logoUrl) }
    }

    @Test
    fun parseRejectsMalformedLists() {
        // Every case throws JSONException: not an array, trailing data, a non-object entry, 201
        // entries, a blank or 121-character name, a lower-case country, a two-letter currency, a
        // missing currency, and text one over the cap.
        listOf(
            "{}",
            "[] []",
            "[1]",
            "[" + List(201) { method() }.joinToString(",") + "]",
            "[" + method(name = "   ") + "]",
            "[" + method(name = "x".repeat(121)) + "]",
            "[" + method(country = "ae") + "]",
            "[" + method(currency = "AE") + "]",
            """[{"name":"A","country":"AE"}]""",
            " ".repeat(PaymentMethods.MAX_RESPONSE_CHARS + 1),
        ).forEach { json -> assertThrows(json.take(40), JSONException::class.java) { PaymentMethods.parse(json) } }
    }

    @Test
    fun readLimitedStopsPastTheCap() {
        val max = PaymentMethods.MAX_RESPONSE_CHARS
        // Exactly MAX_RESPONSE_CHARS is read in full, and one character more throws.
        assertEquals(max, PaymentMethods.readLimited(StringReader("a".repeat(max))).length)
        assertThrows(JSONException::class.java) { PaymentMethods.readLimited(StringReader("a".repeat(max + 1))) }
    }
}
