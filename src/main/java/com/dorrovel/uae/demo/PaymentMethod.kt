/*
 * Holds one payment method's display fields. enabled is always false.
 */
package com.dorrovel.uae.demo

data class PaymentMethod(
    val name: String,
    val country: String,
    val currency: String,
    val logoUrl: String?,
) {
    val enabled: Boolean
        get() = false
}
