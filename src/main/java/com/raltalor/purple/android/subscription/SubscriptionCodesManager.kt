/*
 * Codes are only read here, from the string stored under KEY in PersistentDataService, each piece
 * wrapped as a SubscriptionCode.
 */
package com.raltalor.purple.android.subscription

import persistence.PersistentDataService

/**
 * The subscription codes stored on this device, kept comma-separated.
 */
class SubscriptionCodesManager(private val persistentDataService: PersistentDataService) {
    /**
     * A missing key gives an empty list, and "A, ,B" gives A and B because blank pieces are
     * dropped.
     */
    fun getCodes(): List<SubscriptionCode> =
        persistentDataService.getString(KEY, null).orEmpty().split(',').filter { it.isNotBlank() }.map(::SubscriptionCode)

    companion object {
        const val KEY = "PREF_SUBSCRIPTION_CODES"
    }
}

class SubscriptionCode(private val code: String) {
    fun code() = code
}
