/*
 * Lists the failures AccountApi.request throws, each with a fixed message for the user. Rejected
 * also keeps the HTTP status, so a 404 gives "Account request was rejected (404)."
 */
package com.dorrovel.uae.demo

sealed class AccountFailure(message: String): Exception(message) {
    class NotConfigured : AccountFailure("Account service is not configured.")
    class Session : AccountFailure("Your session has expired. Please sign in again.")
    class Network : AccountFailure("Cannot connect to the account service.")
    class Unavailable : AccountFailure("Account service is temporarily unavailable.")
    class Rejected(val status: Int) : AccountFailure("Account request was rejected ($status).")
}
