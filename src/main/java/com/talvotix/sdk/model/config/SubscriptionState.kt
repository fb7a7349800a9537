package com.talvotix.sdk.model.config

/**
 * stringValue is the wire form. fromValue matches it exactly, case included.
 */
enum class SubscriptionState(val stringValue: String) {
    INACTIVE("inactive"),
    TRIAL("trial"),
    ACTIVE("active");

    companion object {
        /**
         * An unknown or missing value falls back to INACTIVE.
         */
        fun fromValue(value: String?): SubscriptionState = values().firstOrNull { it.stringValue == value } ?: INACTIVE
    }
}
