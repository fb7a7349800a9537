package com.talvotix.sdk.core

import com.talvotix.sdk.model.Limits
import com.talvotix.sdk.utils.JsonFacade

/** The global Limits of the applied context, kept in memory and persisted as JSON in generalStorage. */
internal class LimitsHolder(private val generalStorage: GeneralStorage) {
    /**
     * Loaded from storage at construction, so stored limits apply before a new context arrives.
     */
    @Volatile
    private var limits: Limits? = generalStorage.rawLimits?.let { JsonFacade.fromJson(it, Limits::class.java) }

    fun initLimits(limits: Limits) {
        this.limits = limits
        // Memory is updated before storage, so readers in this process see the new limits first.
        generalStorage.rawLimits = JsonFacade.toJson(limits)
    }

    fun hasLimits(): Boolean = limits != null

    fun getRawLimits(): Limits? = limits

    /**
     * Clears the stored copy too, so the next LimitsHolder also starts without limits.
     */
    fun resetLimits() {
        limits = null
        generalStorage.rawLimits = null
    }
}
