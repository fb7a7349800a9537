package com.talvotix.sdk.analytics.model

/**
 * Impression data for one AppLovin ad: the ad unit id, network, revenue and its precision.
 */
data class ApplovinImpressionData(
    override val id: String,
    override val network: String,
    override val impressionId: String?,
    val revenue: Double?,
    val precision: String?
) : AdsImpressionData
