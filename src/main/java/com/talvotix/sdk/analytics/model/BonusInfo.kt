package com.talvotix.sdk.analytics.model

/**
 * One bonus of a transaction: its name, group, the amount moved and the balance after it.
 */
data class BonusInfo(
    val name: String,
    val group: String?,
    val quantity: Int,
    val finalBalance: Int
)
