package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.model.internal.PurchaseLimits
import com.talvotix.sdk.model.internal.ReferrerLimits

/**
 * A campaign of the config, parsed by its "type" into one of the classes below (see
 * [parseCampaign]). Every rule field is nullable: an absent key means "no rule"; [info] gathers
 * them with their defaults, the way NestedCampaign builds its limits.
 */
abstract class Campaign {
    @SerializedName("name") val name: String = ""
    @SerializedName("type") val type: CampaignType = CampaignType.INTERSTITIAL
    /** The creative shown; chosen from [creatives] per client when the campaign has variants. */
    @SerializedName("creative") var creative: CardCreativeModel? = null
    @SerializedName("creatives") val creatives: List<CardCreativeModel>? = null
    @SerializedName("nested_campaigns") val nestedCampaigns: List<NestedCampaign>? = null

    @SerializedName("events") val events: List<Event>? = null
    @SerializedName("placements") val placements: List<String>? = null
    /**
     * Vars so parseCampaign can set UNSUPPORTED where Gson left null for a value it could not map.
     */
    @SerializedName("subscription_status") var subscriptionStatus: CampaignSubscriptionStatus? = null
    @SerializedName("inapp_status") var inappStatus: CampaignInAppStatus? = null
    @SerializedName("social_authorization_status") var authorizationStatus: CampaignAuthorizationStatus? = null
    @SerializedName("paying_status") var payingStatus: CampaignPayingStatus? = null

    /**
     * Per-campaign impression caps; null means no cap for that scope.
     */
    @SerializedName("global_impression_limit") val globalImpressionLimit: Int? = null
    @SerializedName("session_impression_limit") val sessionImpressionLimit: Int? = null
    @SerializedName("daily_impression_limit") val dailyImpressionLimit: Int? = null
    @SerializedName("click_limit") val clickLimit: Int? = null

    /**
     * The "rv" keys feed the reward grant limits; activation limits count within one LTO
     * activation.
     */
    @SerializedName("global_rv_grant_limit") val globalRewardGrantLimit: Int? = null
    @SerializedName("session_rv_grant_limit") val sessionRewardGrantLimit: Int? = null
    @SerializedName("daily_rv_grant_limit") val dailyRewardGrantLimit: Int? = null
    @SerializedName("activation_rv_grant_limit") val activationRewardGrantLimit: Int? = null
    @SerializedName("global_bonus_grant_limit") val globalBonusGrantLimit: Int? = null
    @SerializedName("session_bonus_grant_limit") val sessionBonusGrantLimit: Int? = null
    @SerializedName("daily_bonus_grant_limit") val dailyBonusGrantLimit: Int? = null
    @SerializedName("activation_bonus_grant_limit") val activationBonusGrantLimit: Int? = null

    /**
     * Referrer ids and purchased products become sets, so duplicates count once and an absent list
     * means no rule.
     */
    @SerializedName("include_referrer_ids") val includeReferrerIds: List<ReferrerItem>? = null
    @SerializedName("exclude_referrer_ids") val excludeReferrerIds: List<ReferrerItem>? = null
    @SerializedName("exclude_if_all_purchased") val excludeIfAllPurchased: List<PurchasedItem>? = null
    @SerializedName("exclude_if_any_purchased") val excludeIfAnyPurchased: List<PurchasedItem>? = null
    @SerializedName("include_if_all_purchased") val includeIfAllPurchased: List<PurchasedItem>? = null
    @SerializedName("include_if_any_purchased") val includeIfAnyPurchased: List<PurchasedItem>? = null

    /** The selection rules; statuses default to ALL_USERS, lists to empty, limits to none. */
    val info: CampaignInfo
        get() = CampaignInfo(
            name = name,
            subscriptionStatus = subscriptionStatus ?: CampaignSubscriptionStatus.ALL_USERS,
            inAppStatus = inappStatus ?: CampaignInAppStatus.ALL_USERS,
            authorizationStatus = authorizationStatus ?: CampaignAuthorizationStatus.ALL_USERS,
            payingStatus = payingStatus ?: CampaignPayingStatus.ALL_USERS,
            events = events.orEmpty(),
            placements = placements.orEmpty(),
            impressionLimit = ImpressionLimit(globalImpressionLimit, sessionImpressionLimit, dailyImpressionLimit),
            clickLimit = clickLimit,
            purchaseLimits = PurchaseLimits(
                excludeIfAllPurchased = excludeIfAllPurchased.products(),
                excludeIfAnyPurchased = excludeIfAnyPurchased.products(),
                includeIfAllPurchased = includeIfAllPurchased.products(),
                includeIfAnyPurchased = includeIfAnyPurchased.products()
            ),
            referrerLimits = ReferrerLimits(
                includedReferrers = includeReferrerIds?.map { it.id }?.toSet() ?: emptySet(),
                excludedReferrers = excludeReferrerIds?.map { it.id }?.toSet() ?: emptySet()
            ),
            rewardGrantLimits = GrantLimits(globalRewardGrantLimit, sessionRewardGrantLimit,
                dailyRewardGrantLimit, activationRewardGrantLimit),
            bonusGrantLimits = GrantLimits(globalBonusGrantLimit, sessionBonusGrantLimit,
                dailyBonusGrantLimit, activationBonusGrantLimit)
        )

    /**
     * Null and empty both yield an empty set, the same as no rule.
     */
    private fun List<PurchasedItem>?.products(): Set<String> = this?.map { it.product }?.toSet() ?: emptySet()
}

/** Interstitial, rewarded video / interstitial, notification and rate & review campaigns. */
open class BasicCampaign : Campaign()

/** In-app, subscription, cross-promo (product id = promoted package), external and bonus campaigns. */
open class ProductCampaign : Campaign(), ICampaignWithProducts {
    /**
     * An absent "products" key gives an empty list rather than null.
     */
    @SerializedName("products") override val products: List<CampaignProduct> = emptyList()
}

/** The LTO variants of the product campaigns; the offer is named after the campaign. */
open class LtoCampaign : ProductCampaign(), ILtoCampaign {
    /**
     * Without lto_context the offer has zero duration, no spots and no triggers.
     */
    @SerializedName("lto_context") override val ltoContext: LtoContext = LtoContext()
    /**
     * Offers are keyed by campaign name, so two LTO campaigns sharing a name share one offer.
     */
    override val offerName: String get() = name
}

/** An LTO whose products are free bonuses; granting one of them completes the offer. */
class LtoBonusCampaign : LtoCampaign()

interface ICampaignWithProducts {
    val products: List<CampaignProduct>
}

interface ILtoCampaign {
    val offerName: String
    val ltoContext: LtoContext
    val info: CampaignInfo
}

/**
 * type stays null when the key is absent or holds a value Gson cannot map.
 */
data class CampaignProduct(
    @SerializedName("product_id") val productId: String = "",
    @SerializedName("type") val type: ProductType? = null
)
