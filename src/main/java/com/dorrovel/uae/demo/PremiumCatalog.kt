/*
 * Holds fixed UI lists and labels in English or Bengali, chosen by the bengali flag. statusLabel
 * maps backend status codes to display text.
 */
package com.dorrovel.uae.demo

object PremiumCatalog {
    val uaePaymentMethods = listOf("BOTIM Money", "e& money", "ADCB", "Emirates NBD", "ADIB", "Additional UAE bank")
    val beneficiaryProviders = listOf("bKash", "Nagad", "Rocket", "Upay", "Bank")

    fun homeTitle(bengali: Boolean) = if (bengali) "আপনার পরিবারের কাছে" else "Closer to your family"

    fun moneyNotice(bengali: Boolean) = if (bengali) "আর্থিক সেবা এখনো বন্ধ রয়েছে" else "Financial services are currently disabled"

    fun statusLabel(status: String, bengali: Boolean): String {
        // This is checked before the language branch, so both languages get the staging label.
        if (status == "successful") return if (bengali) "সফল (স্টেজিং)" else "Successful (Staging)"
        // English only swaps underscores, e.g. "under_review" becomes "under review". Unknown
        // Bengali statuses get a generic fallback label.
        if (!bengali) return status.replace('_', ' ')
        return when (status) {
            "pending" -> "অপেক্ষমাণ"
            "under_review" -> "পর্যালোচনাধীন"
            "completed" -> "সম্পন্ন"
            "rejected" -> "প্রত্যাখ্যাত"
            "cancelled" -> "বাতিল"
            else -> "অজানা অবস্থা"
        }
    }
}
