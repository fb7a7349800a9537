package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName

/**
 * The wire names of the product types. Gson reads a name not listed here as null, which is why
 * DefaultProduct.type is nullable.
 */
enum class ProductType {
    @SerializedName("rewarded") REWARDED,
    @SerializedName("consumable") CONSUMABLE,
    @SerializedName("non_consumable") NON_CONSUMABLE,
    @SerializedName("bonus") BONUS,
    @SerializedName("info") INFO,
    @SerializedName("deep_link") DEEP_LINK,
    @SerializedName("external_link") EXTERNAL_LINK,
    @SerializedName("cross_promo") CROSS_PROMO,
    @SerializedName("subscription") SUBSCRIPTION
}

/** A store product the game sells outside campaigns; an unknown type parses to null. */
data class DefaultProduct(
    @SerializedName("product_id") val productId: String = "",
    @SerializedName("product_context") val productContext: Map<String, Any?>? = null,
    @SerializedName("type") val type: ProductType? = null
)

/** An in-app product (consumable or not); campaignName is the campaign offering it, null for default products. */
data class CampaignInAppProduct(
    val productId: String,
    val productContext: Map<String, Any?>?,
    val campaignName: String?,
    val type: ProductType
)

/**
 * A subscription product. It has no type field, because the class itself fixes the kind;
 * campaignName works as in CampaignInAppProduct.
 */
data class CampaignSubscriptionProduct(
    val productId: String,
    val productContext: Map<String, Any?>?,
    val campaignName: String?
)
