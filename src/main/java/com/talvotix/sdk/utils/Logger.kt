/*
 * Writes debug and error lines under one tag through android.util.Log, only while enabled, which
 * starts true.
 */
package com.talvotix.sdk.utils

import android.util.Log

/**
 * The SDK's log; silent while disabled (Talvotix.isLoggingEnabled).
 */
object Logger {
    private const val TAG = "Talvotix"

    var enabled: Boolean = true

    fun log(message: String) {
        if (enabled) Log.d(TAG, message)
    }

    fun logError(message: String, e: Throwable? = null) {
        if (enabled) Log.e(TAG, message, e)
    }
}
