/*
 * Each value is stored under a fixed prefix plus a name or key, so the entries of different offers
 * never share a slot, and an absent entry reads as 0. CampaignsTracker's Counter reads the three
 * per-activation getters for its ACTIVATION scope. Every increment goes through one synchronized
 * read-modify-write.
 */
package com.talvotix.sdk.core.lto

import android.content.Context
import com.talvotix.sdk.utils.extensions.edit

/**
 * LTO counters and times in SharedPreferences: per-activation impression, reward- and bonus-grant counts,
 * activation counts, last activation (per campaign or campaign + trigger key) and completion times.
 */
internal class LtoPrefsStorage(context: Context) {
    private val prefs = context.getSharedPreferences("talvotix_lto", Context.MODE_PRIVATE)

    fun getImpressionsPerActivation(name: String): Int = prefs.getInt(IMPRESSIONS + name, 0)
    fun incrementImpressionsPerActivation(name: String) = increment(IMPRESSIONS + name)

    fun getRewardGrantsPerActivation(name: String): Int = prefs.getInt(REWARDS + name, 0)
    fun incrementRewardGrantsPerActivation(name: String) = increment(REWARDS + name)

    fun getBonusGrantsPerActivation(name: String): Int = prefs.getInt(BONUSES + name, 0)
    fun incrementBonusGrantsPerActivation(name: String) = increment(BONUSES + name)

    /**
     * Clears the three per-activation counters of one name together, so they restart from 0, and
     * leaves activation counts and times untouched.
     */
    fun resetCountersPerActivation(name: String) = prefs.edit { remove(IMPRESSIONS + name); remove(REWARDS + name); remove(BONUSES + name) }

    /**
     * Counts are set rather than incremented, so callers compute the next value themselves.
     */
    fun getActivationCount(key: String): Int = prefs.getInt(ACTIVATIONS + key, 0)
    fun setActivationCount(key: String, value: Int) = prefs.edit { putInt(ACTIVATIONS + key, value) }

    /**
     * Reads 0 when no time has been stored for the key.
     */
    fun getLastActivationTime(key: String): Long = prefs.getLong(ACTIVATION_TIME + key, 0L)
    fun setLastActivationTime(key: String, time: Long) = prefs.edit { putLong(ACTIVATION_TIME + key, time) }

    fun getLastCompletionTime(name: String): Long = prefs.getLong(COMPLETION_TIME + name, 0L)
    fun setLastCompletionTime(name: String, time: Long) = prefs.edit { putLong(COMPLETION_TIME + name, time) }

    /**
     * Clears every prefix, counters and times alike.
     */
    fun reset() = prefs.edit { clear() }

    /**
     * The lock is on this instance, so two concurrent increments can't both read 3 and write 4.
     */
    @Synchronized
    private fun increment(key: String) = prefs.edit { putInt(key, prefs.getInt(key, 0) + 1) }

    private companion object {
        const val IMPRESSIONS = "impressions_per_activation."
        const val REWARDS = "reward_grants_per_activation."
        const val BONUSES = "bonus_grants_per_activation."
        const val ACTIVATIONS = "activations."
        const val ACTIVATION_TIME = "last_activation_time."
        const val COMPLETION_TIME = "last_completion_time."
    }
}
