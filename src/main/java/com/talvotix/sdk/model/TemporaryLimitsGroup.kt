/*
 * Holds one group of temporary limits deserialized by Gson, with each SerializedName key mapping a
 * JSON field onto a property. Besides the group id, an optional period and three optional
 * intervals, it carries one nullable ImpressionPeriodLimit per content kind and a PurchasedItem
 * list whose products includedProducts exposes.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName

/**
 * Period and interval fields are read-only, but every limit field is a var, so limits can be
 * reassigned after deserialization.
 */
data class TemporaryLimitsGroup(
    @SerializedName("id")
    val groupId: Long,

    @SerializedName("period")
    val periodOfLimitsInMinutes: Long? = null,

    @SerializedName("include_if_any_purchased")
    val includeIfAnyPurchased: List<PurchasedItem> = emptyList(),

    @SerializedName("global_interval")
    val globalIntervalSeconds: Double? = null,

    @SerializedName("interstitial_interval")
    val interstitialIntervalSeconds: Double? = null,

    @SerializedName("rv_interstitial_interval")
    val rewardedInterstitialIntervalSeconds: Double? = null,

    @SerializedName("interstitials_limits")
    var interstitialLimits: ImpressionPeriodLimit? = null,

    @SerializedName("inapps_limits")
    var inAppLimits: ImpressionPeriodLimit? = null,

    @SerializedName("lto_inapps_limits")
    var ltoInAppLimits: ImpressionPeriodLimit? = null,

    @SerializedName("subscriptions_limits")
    var subscriptionLimits: ImpressionPeriodLimit? = null,

    @SerializedName("lto_subscriptions_limits")
    var ltoSubscriptionLimits: ImpressionPeriodLimit? = null,

    @SerializedName("cross_promos_limits")
    var crossPromoLimits: ImpressionPeriodLimit? = null,

    @SerializedName("lto_cross_promos_limits")
    var ltoCrossPromoLimits: ImpressionPeriodLimit? = null,

    @SerializedName("notifications_limits")
    var notificationLimits: ImpressionPeriodLimit? = null,

    @SerializedName("externals_limits")
    var externalLimits: ImpressionPeriodLimit? = null,

    @SerializedName("lto_externals_limits")
    var ltoExternalLimits: ImpressionPeriodLimit? = null,

    @SerializedName("rate_and_reviews_limits")
    var rateReviewLimits: ImpressionPeriodLimit? = null,

    @SerializedName("bonus_limits")
    var bonusLimits: ImpressionPeriodLimit? = null,

    @SerializedName("lto_bonus_limits")
    var ltoBonusLimits: ImpressionPeriodLimit? = null,
) {
    // Recomputed on each access by mapping includeIfAnyPurchased in order, duplicates kept; items
    // with products a, a, b give [a, a, b], and an empty list gives an empty result.
    val includedProducts: List<String>
        get() = includeIfAnyPurchased.map { it.product }
}
