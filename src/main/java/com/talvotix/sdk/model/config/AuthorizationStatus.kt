package com.talvotix.sdk.model.config

/**
 * stringValue is the wire form. fromValue matches it exactly, case included.
 */
enum class AuthorizationStatus(val stringValue: String) {
    UNKNOWN("unknown"),
    AUTHORIZED("authorized"),
    UNAUTHORIZED("unauthorized");

    companion object {
        /**
         * An unknown or missing value falls back to UNKNOWN.
         */
        fun fromValue(value: String?): AuthorizationStatus = values().firstOrNull { it.stringValue == value } ?: UNKNOWN
    }
}
