/*
 * Keeps Int, Long and string-set values in one private SharedPreferences file, and a missing key
 * reads as 0, 0L or an empty set. The read-modify-write calls increment, addToSet and removeIf are
 * synchronized on this instance, so concurrent callers on the same object do not lose each other's
 * updates; get, getLong and putLong take no lock.
 */
package com.talvotix.sdk.counter

import android.content.Context
import com.talvotix.sdk.utils.extensions.edit

/** Counters and small records of CampaignsTracker, persisted in SharedPreferences. */
internal class CounterStorage(context: Context) {
    private val prefs = context.getSharedPreferences("talvotix_counters", Context.MODE_PRIVATE)

    fun get(key: String): Int = prefs.getInt(key, 0)

    @Synchronized
    fun increment(key: String): Int = (get(key) + 1).also { value -> prefs.edit { putInt(key, value) } }

    fun getLong(key: String): Long = prefs.getLong(key, 0L)

    fun putLong(key: String, value: Long) = prefs.edit { putLong(key, value) }

    /**
     * The set is copied because SharedPreferences forbids changing the instance it returns.
     */
    fun getStringSet(key: String): Set<String> = prefs.getStringSet(key, null)?.toSet() ?: emptySet()

    /** Adds the value; true when the set did not hold it yet. */
    @Synchronized
    fun addToSet(key: String, value: String): Boolean {
        val set = getStringSet(key)
        if (value in set) return false
        prefs.edit { putStringSet(key, set + value) }
        return true
    }

    @Synchronized
    fun removeIf(predicate: (String) -> Boolean) {
        val keys = prefs.all.keys.filter(predicate)
        // Matching keys are gathered first and removed in one edit; when none match, nothing is
        // written.
        if (keys.isNotEmpty()) prefs.edit { keys.forEach { remove(it) } }
    }

    fun reset() = prefs.edit { clear() }
}
