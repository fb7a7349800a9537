/*
 * Describes one campaign entry read from JSON, with each field bound to its key through Gson's
 * SerializedName. It holds the product, creative and promoted application, per-scope counters for
 * rewarded, purchase, bonus and ordinary limits, status filters, and lists of referrers and
 * purchased products. Its three methods turn these raw fields into limit objects: getLimits picks
 * a builder by product type, while getReferrerLimits and getPurchaseLimits reduce the nullable
 * lists to sets.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.model.internal.PromotedApplication
import com.talvotix.sdk.model.internal.PurchaseLimits
import com.talvotix.sdk.model.internal.ReferrerLimits

/**
 * Each limit family comes in four scopes (global, session, daily, activation), and every counter
 * defaults to null when the key is not passed. The status and list fields are var, so they can be
 * reassigned after the object is built.
 */
data class NestedCampaign(
    @SerializedName("name") val name: String,
    @SerializedName("product_id") val productId: String,
    @SerializedName("type") val type: ProductType?,
    @SerializedName("product_context") val productContext: Map<String, Any?> = emptyMap(),
    @SerializedName("count") val count: Int? = null,
    @SerializedName("link") val linkUrl: String? = null,
    @SerializedName("creative") val creativeModel: CardCreativeModel? = null,
    @SerializedName("promoted_application") val application: PromotedApplication? = null,

    @SerializedName("global_rv_limit") val globalRewardLimit: Int? = null,
    @SerializedName("session_rv_limit") val sessionRewardLimit: Int? = null,
    @SerializedName("daily_rv_limit") val dailyRewardLimit: Int? = null,
    @SerializedName("activation_rv_limit") val activationRewardLimit: Int? = null,
    @SerializedName("is_over_after_watching_rv") val rewardOverAfterWatchLimit: Int? = null,

    @SerializedName("global_purchase") val globalPurchaseLimit: Int? = null,
    @SerializedName("session_purchase") val sessionPurchaseLimit: Int? = null,
    @SerializedName("daily_purchase") val dailyPurchaseLimit: Int? = null,
    @SerializedName("activation_purchase") val activationPurchaseLimit: Int? = null,

    @SerializedName("global_bonus") val globalBonusLimit: Int? = null,
    @SerializedName("session_bonus") val sessionBonusLimit: Int? = null,
    @SerializedName("daily_bonus") val dailyBonusLimit: Int? = null,
    @SerializedName("activation_bonus") val activationBonusLimit: Int? = null,

    @SerializedName("global_limit") val globalOrdinaryLimit: Int? = null,
    @SerializedName("session_limit") val sessionOrdinaryLimit: Int? = null,
    @SerializedName("daily_limit") val dailyOrdinaryLimit: Int? = null,
    @SerializedName("activation_limit") val activationOrdinaryLimit: Int? = null,

    @SerializedName("subscription_status") var subscriptionStatus: CampaignSubscriptionStatus? = null,
    @SerializedName("inapp_status") var inappStatus: CampaignInAppStatus? = null,
    @SerializedName("social_authorization_status") var authorizationStatus: CampaignAuthorizationStatus? = null,
    @SerializedName("paying_status") var payingStatus: CampaignPayingStatus? = null,

    @SerializedName("include_referrer_ids") var includeReferrerIds: List<ReferrerItem>? = null,
    @SerializedName("exclude_referrer_ids") var excludeReferrerIds: List<ReferrerItem>? = null,

    @SerializedName("exclude_if_all_purchased") var excludeIfAllPurchased: List<PurchasedItem>? = null,
    @SerializedName("exclude_if_any_purchased") var excludeIfAnyPurchased: List<PurchasedItem>? = null,

    @SerializedName("include_if_all_purchased") var includeIfAllPurchased: List<PurchasedItem>? = null,
    @SerializedName("include_if_any_purchased") var includeIfAnyPurchased: List<PurchasedItem>? = null
) {
    // Passes the whole campaign to one builder chosen by type: CONSUMABLE and NON_CONSUMABLE share
    // compilePurchaseLimits, and INFO, DEEP_LINK, EXTERNAL_LINK and CROSS_PROMO share
    // compileOrdinaryLimits. A null type, or a type not listed here, falls to else and yields
    // null.
    fun getLimits(): NestedLimits? {
        return when (type) {
            ProductType.REWARDED -> compileRewardLimits(this)
            ProductType.CONSUMABLE, ProductType.NON_CONSUMABLE -> compilePurchaseLimits(this)
            ProductType.BONUS -> compileBonusLimits(this)
            ProductType.INFO, ProductType.DEEP_LINK, ProductType.EXTERNAL_LINK, ProductType.CROSS_PROMO -> compileOrdinaryLimits(this)
            else -> null
        }
    }

    // Keeps only each item's id. A null list and an empty list both become an empty set, so
    // callers cannot tell a missing key from an empty one.
    fun getReferrerLimits(): ReferrerLimits {
        // The set drops duplicates, so items with ids a, a and b give the set {a, b}.
        val includedReferrers = includeReferrerIds?.map { it.id }?.toSet() ?: emptySet()
        val excludedReferrers = excludeReferrerIds?.map { it.id }?.toSet() ?: emptySet()

        return ReferrerLimits(
            includedReferrers = includedReferrers,
            excludedReferrers = excludedReferrers
        )
    }

    // Reduces each of the four purchase lists to the set of its items' product values. A null list
    // becomes an empty set, so every field of the result is non-null.
    fun getPurchaseLimits(): PurchaseLimits {
        val excludeAllPurchased = excludeIfAllPurchased?.map { it.product }?.toSet() ?: emptySet()
        val excludeAnyPurchased = excludeIfAnyPurchased?.map { it.product }?.toSet() ?: emptySet()
        val includeAllPurchased = includeIfAllPurchased?.map { it.product }?.toSet() ?: emptySet()
        val includeAnyPurchased = includeIfAnyPurchased?.map { it.product }?.toSet() ?: emptySet()

        // Each set goes to the PurchaseLimits field with the matching name, so the all/any and
        // include/exclude pairings carry over unchanged.
        return PurchaseLimits(
            excludeIfAllPurchased = excludeAllPurchased,
            excludeIfAnyPurchased = excludeAnyPurchased,
            includeIfAllPurchased = includeAllPurchased,
            includeIfAnyPurchased = includeAnyPurchased
        )
    }
}
