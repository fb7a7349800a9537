package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName

/**
 * Campaign kinds of the config; [rawValue] is the JSON "type" value. LTO_* types are limited-time
 * offers (ILtoCampaign). An unknown JSON value parses to null.
 */
enum class CampaignType(val rawValue: String) {
    /**
     * The SerializedName and rawValue of each entry must stay equal: Gson parses fields with one,
     * fromRawValue and parseCampaign use the other.
     */
    @SerializedName("interstitial") INTERSTITIAL("interstitial"),
    @SerializedName("rewarded_video") REWARDED_VIDEO("rewarded_video"),
    @SerializedName("rewarded_interstitial") REWARDED_INTERSTITIAL("rewarded_interstitial"),
    @SerializedName("inapp") IN_APP("inapp"),
    @SerializedName("lto_inapp") LTO_IN_APP("lto_inapp"),
    @SerializedName("subscription") SUBSCRIPTION("subscription"),
    @SerializedName("lto_subscription") LTO_SUBSCRIPTION("lto_subscription"),
    @SerializedName("cross_promo") CROSS_PROMO("cross_promo"),
    @SerializedName("lto_cross_promo") LTO_CROSS_PROMO("lto_cross_promo"),
    @SerializedName("notification") NOTIFICATION("notification"),
    @SerializedName("external") EXTERNAL("external"),
    @SerializedName("lto_external") LTO_EXTERNAL("lto_external"),
    @SerializedName("rate_review") RATE_REVIEW("rate_review"),
    @SerializedName("bonus") BONUS("bonus"),
    @SerializedName("lto_bonus") LTO_BONUS("lto_bonus");

    companion object {
        /**
         * A null or unknown value gives null, and parseCampaign then skips the campaign.
         */
        fun fromRawValue(value: String?): CampaignType? = values().firstOrNull { it.rawValue == value }
    }
}

/** Types whose impressions are ads shown by the game's ad network. */
val CampaignType.isAdsCampaign: Boolean
    get() = this == CampaignType.INTERSTITIAL || this == CampaignType.REWARDED_VIDEO ||
            this == CampaignType.REWARDED_INTERSTITIAL

/** Types whose nested products may be rewarded videos: their ads impressions count on the nested campaign. */
val CampaignType.supportNestedAdsCampaigns: Boolean
    get() = nestedCampaignType != null

/** The type a nested ads impression of this campaign type is tracked under, or null when it has none. */
val CampaignType.nestedCampaignType: CampaignType?
    get() = when (this) {
        // Only in-app and bonus campaigns, plain or LTO, track nested ads impressions, always as
        // REWARDED_VIDEO.
        CampaignType.IN_APP, CampaignType.LTO_IN_APP, CampaignType.BONUS, CampaignType.LTO_BONUS -> CampaignType.REWARDED_VIDEO
        else -> null
    }
