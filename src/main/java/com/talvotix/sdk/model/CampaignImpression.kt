package com.talvotix.sdk.model

/** A served campaign: what was shown, whether it came from the bundled defaults, and for which event. */
data class CampaignImpression(
    val campaign: Campaign,
    val isDefaultCampaign: Boolean,
    val eventName: String,
    val eventParams: Map<String, String>?,
    val creativeId: String?
) {
    /** The nested campaign offering [productId], if any. */
    fun nestedCampaign(productId: String?): NestedCampaign? =
        productId?.let { id -> campaign.nestedCampaigns?.firstOrNull { it.productId == id } }
}
