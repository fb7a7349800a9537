package com.talvotix.sdk.model

/**
 * How AnalyticsTracker sends its queue: at most [batchSize] events a request, a send as soon as
 * that many are queued, and a periodic send every [sendIntervalSeconds].
 */
data class AnalyticsConfiguration(
    val batchSize: Int = 20,
    val sendIntervalSeconds: Long = 30
)
