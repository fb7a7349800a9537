package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName

/**
 * Global limits of the config, over all campaigns: minimum seconds between impressions, impression
 * caps per campaign category, and the groups that replace them for a while after a purchase.
 */
data class Limits(
    @SerializedName("global_interval") val globalIntervalSeconds: Double? = null,
    @SerializedName("interstitial_interval") val interstitialIntervalSeconds: Double? = null,
    @SerializedName("rv_interstitial_interval") val rewardedInterstitialIntervalSeconds: Double? = null,
    @SerializedName("interstitials_limits") val interstitialLimits: ImpressionPeriodLimit? = null,
    @SerializedName("inapps_limits") val inAppLimits: ImpressionPeriodLimit? = null,
    @SerializedName("lto_inapps_limits") val ltoInAppLimits: ImpressionPeriodLimit? = null,
    @SerializedName("subscriptions_limits") val subscriptionLimits: ImpressionPeriodLimit? = null,
    @SerializedName("lto_subscriptions_limits") val ltoSubscriptionLimits: ImpressionPeriodLimit? = null,
    @SerializedName("cross_promos_limits") val crossPromoLimits: ImpressionPeriodLimit? = null,
    @SerializedName("lto_cross_promos_limits") val ltoCrossPromoLimits: ImpressionPeriodLimit? = null,
    @SerializedName("notifications_limits") val notificationLimits: ImpressionPeriodLimit? = null,
    @SerializedName("externals_limits") val externalLimits: ImpressionPeriodLimit? = null,
    @SerializedName("lto_externals_limits") val ltoExternalLimits: ImpressionPeriodLimit? = null,
    @SerializedName("rate_and_reviews_limits") val rateReviewLimits: ImpressionPeriodLimit? = null,
    @SerializedName("bonus_limits") val bonusLimits: ImpressionPeriodLimit? = null,
    @SerializedName("lto_bonus_limits") val ltoBonusLimits: ImpressionPeriodLimit? = null,
    @SerializedName("temporary_limits") val temporaryLimits: List<TemporaryLimitsGroup> = emptyList()
)

/** Impressions of one category allowed per session and per day; null means no cap. */
data class ImpressionPeriodLimit(
    @SerializedName("session") val session: Int? = null,
    @SerializedName("daily") val daily: Int? = null
)

/** Impressions of one campaign allowed in all, per session and per day; null means no cap. */
data class ImpressionLimit(val global: Int?, val session: Int?, val daily: Int?)

/** Reward or bonus grants allowed in all, per session, per day and per LTO activation. */
data class GrantLimits(val global: Int?, val session: Int?, val daily: Int?, val activation: Int?)

/** The counters of one nested campaign that its product type limits: the same four scopes as grants. */
typealias NestedLimits = GrantLimits

/**
 * Each compile* picks one group of the nested campaign's limits. GrantLimits is positional, so the
 * order must stay global, session, daily, activation, or counters get checked against the wrong
 * scope.
 */
fun compileRewardLimits(campaign: NestedCampaign) = with(campaign) {
    NestedLimits(globalRewardLimit, sessionRewardLimit, dailyRewardLimit, activationRewardLimit)
}

/**
 * Purchase limits, in the same positional order as the rewards.
 */
fun compilePurchaseLimits(campaign: NestedCampaign) = with(campaign) {
    NestedLimits(globalPurchaseLimit, sessionPurchaseLimit, dailyPurchaseLimit, activationPurchaseLimit)
}

/**
 * Bonus limits, in the same positional order.
 */
fun compileBonusLimits(campaign: NestedCampaign) = with(campaign) {
    NestedLimits(globalBonusLimit, sessionBonusLimit, dailyBonusLimit, activationBonusLimit)
}

/**
 * Ordinary limits, in the same positional order.
 */
fun compileOrdinaryLimits(campaign: NestedCampaign) = with(campaign) {
    NestedLimits(globalOrdinaryLimit, sessionOrdinaryLimit, dailyOrdinaryLimit, activationOrdinaryLimit)
}
