package com.talvotix.sdk.analytics.model

/**
 * What every ad network's impression data has in common; AnalyticsTracker picks the event by the
 * concrete class (ApplovinImpressionData, IronSourceImpressionData).
 */
interface AdsImpressionData {
    val id: String
    val network: String
    /**
     * Nullable, unlike id and network, which every implementation supplies.
     */
    val impressionId: String?
}
