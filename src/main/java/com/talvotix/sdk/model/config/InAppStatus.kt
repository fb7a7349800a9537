package com.talvotix.sdk.model.config

/**
 * stringValue is the wire form. fromValue matches it exactly, case included.
 */
enum class InAppStatus(val stringValue: String) {
    NEVER_PURCHASED("never_purchased"),
    PURCHASED("purchased");

    companion object {
        /**
         * An unknown or missing value falls back to NEVER_PURCHASED.
         */
        fun fromValue(value: String?): InAppStatus = values().firstOrNull { it.stringValue == value } ?: NEVER_PURCHASED
    }
}
