package com.talvotix.sdk.counter

import com.talvotix.sdk.core.lto.LtoPrefsStorage

/**
 * Counts LTO activations per campaign (or campaign + trigger key): GLOBAL ever, DAILY restarting
 * each day, PERIOD until LtoCampaignManager resets it.
 */
internal class ActivationCounter(private val prefs: LtoPrefsStorage) {

    fun getValue(name: String, type: ActivationCounterType): Int {
        // A DAILY count belongs to the day stamped with it, so a count from an earlier day reads 0
        // and the first activation of a new day stores 1.
        if (type == ActivationCounterType.DAILY && prefs.getActivationCount(dayKey(name)) != currentDay()) return 0
        return prefs.getActivationCount(key(name, type))
    }

    fun incrementAll(name: String) {
        ActivationCounterType.values().forEach { type ->
            prefs.setActivationCount(key(name, type), getValue(name, type) + 1)
        }
        // The day is stamped only after the counts, because the DAILY increment above must still
        // read an older stamp as "count 0".
        prefs.setActivationCount(dayKey(name), currentDay())
    }

    fun reset(type: ActivationCounterType, name: String) = prefs.setActivationCount(key(name, type), 0)

    private fun key(name: String, type: ActivationCounterType) = "${type.name}.$name"
    private fun dayKey(name: String) = "DAY.$name"
}
