package com.talvotix.sdk.model

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.utils.JsonFacade
import com.talvotix.sdk.utils.Logger

/**
 * The config: served by the backend (campaigns/context), stored by CampaignsStorage and bundled
 * as the default asset. Every part may be absent. Campaigns stay raw until [parsedCampaigns].
 */
data class CampaignsContext(
    @SerializedName("campaigns") val campaigns: List<JsonObject>? = null,
    @SerializedName("limits") val limits: Limits? = null,
    @SerializedName("default_products") val defaultProducts: List<DefaultProduct>? = null,
    /** group key -> content key -> items. */
    @SerializedName("content") val content: Map<String, Map<String, List<ContentItem>>>? = null,
    /** feature name -> its raw settings, read by FeaturesProvider. */
    @SerializedName("features") val features: Map<String, JsonElement>? = null,
    @SerializedName("tracked_app_ids") val trackedAppIds: Set<String>? = null,
    @SerializedName("default_content") val defaultContent: List<DefaultContentItem>? = null,
    /** When the backend built this context, epoch seconds. */
    @SerializedName("context_build_time") val contextBuildTime: Double? = null
) {
    /** The campaigns of known types as their classes; unknown or malformed ones are logged and skipped. */
    fun parsedCampaigns(clientId: String): List<Campaign> =
        campaigns.orEmpty().mapNotNull { parseCampaign(it, clientId) }
}

/**
 * Seconds to millis, truncated: 1.2345 -> 1234; null stays null.
 */
val Double?.toMillis: Long?
    get() = this?.let { (it * 1000).toLong() }

/** Device time when a remote context arrived, and the context's build time, both epoch millis. */
data class ContextSyncTime(val deviceTimeMillis: Long, val contextBuildTimeMillis: Long?)

/**
 * Parses one raw campaign into the class its type needs. A status value the SDK doesn't know
 * becomes UNSUPPORTED (the campaign or nested campaign is then never served); with [clientId] a
 * campaign with several creatives gets one of them, always the same for the same client.
 */
fun parseCampaign(json: JsonObject, clientId: String? = null): Campaign? {
    /**
     * A null, object or array "type" reads as null and the campaign is skipped; a number becomes
     * text that matches no type.
     */
    val rawType = json.get("type")?.takeIf { it.isJsonPrimitive }?.asString
    /**
     * The class must fit the type: LTO types need LtoCampaign for lto_context, product types need
     * ProductCampaign for products.
     */
    val clazz = when (CampaignType.fromRawValue(rawType)) {
        CampaignType.INTERSTITIAL, CampaignType.REWARDED_VIDEO, CampaignType.REWARDED_INTERSTITIAL,
        CampaignType.NOTIFICATION, CampaignType.RATE_REVIEW -> BasicCampaign::class.java
        CampaignType.IN_APP, CampaignType.SUBSCRIPTION, CampaignType.CROSS_PROMO, CampaignType.EXTERNAL,
        CampaignType.BONUS -> ProductCampaign::class.java
        CampaignType.LTO_IN_APP, CampaignType.LTO_SUBSCRIPTION, CampaignType.LTO_CROSS_PROMO,
        CampaignType.LTO_EXTERNAL -> LtoCampaign::class.java
        CampaignType.LTO_BONUS -> LtoBonusCampaign::class.java
        null -> {
            Logger.logError("Unknown campaign type: $rawType, campaign ${json.get("name")} skipped.")
            return null
        }
    }
    /**
     * A malformed campaign is dropped alone; the rest of the context still parses.
     */
    val campaign = try {
        JsonFacade.gson.fromJson(json, clazz)
    } catch (e: Exception) {
        Logger.logError("Can't parse campaign ${json.get("name")}.", e)
        return null
    }
    with(campaign) {
        // Gson gives null both for an absent key and for an unknown value; the raw JSON tells them
        // apart.
        subscriptionStatus = json.orUnsupported("subscription_status", subscriptionStatus, CampaignSubscriptionStatus.UNSUPPORTED)
        inappStatus = json.orUnsupported("inapp_status", inappStatus, CampaignInAppStatus.UNSUPPORTED)
        authorizationStatus = json.orUnsupported("social_authorization_status", authorizationStatus, CampaignAuthorizationStatus.UNSUPPORTED)
        payingStatus = json.orUnsupported("paying_status", payingStatus, CampaignPayingStatus.UNSUPPORTED)
    }
    /**
     * Raw entries are matched to parsed nested campaigns by index, both read from the same array.
     */
    val rawNested = json.get("nested_campaigns")?.takeIf { it.isJsonArray }?.asJsonArray
    campaign.nestedCampaigns?.forEachIndexed { i, nested ->
        val raw = rawNested?.get(i)?.takeIf { it.isJsonObject }?.asJsonObject ?: return@forEachIndexed
        nested.subscriptionStatus = raw.orUnsupported("subscription_status", nested.subscriptionStatus, CampaignSubscriptionStatus.UNSUPPORTED)
        nested.inappStatus = raw.orUnsupported("inapp_status", nested.inappStatus, CampaignInAppStatus.UNSUPPORTED)
        nested.authorizationStatus = raw.orUnsupported("social_authorization_status", nested.authorizationStatus, CampaignAuthorizationStatus.UNSUPPORTED)
        nested.payingStatus = raw.orUnsupported("paying_status", nested.payingStatus, CampaignPayingStatus.UNSUPPORTED)
    }
    val creatives = campaign.creatives
    /**
     * A creative given by the config wins; without clientId none is picked.
     */
    if (clientId != null && campaign.creative == null && !creatives.isNullOrEmpty()) {
        // floorMod keeps the index in [0, size) for negative hashes, e.g. hash -7 with 3 creatives
        // -> 2. The same client and name always pick the same creative, but a change in the count
        // of creatives can move a client.
        campaign.creative = creatives[Math.floorMod((clientId + campaign.name).hashCode(), creatives.size)]
    }
    return campaign
}

/**
 * An absent or JSON null key keeps the parsed value (null means no rule); only a present value
 * Gson could not map becomes UNSUPPORTED.
 */
private fun <T> JsonObject.orUnsupported(key: String, parsed: T?, unsupported: T): T? =
    if (parsed == null && get(key)?.isJsonNull == false) unsupported else parsed

/** One content entry; [createdAt] (epoch seconds) orders earliest/latest. */
data class ContentItem(
    @SerializedName("id") val id: String? = null,
    @SerializedName("value") val value: String? = null,
    @SerializedName("tags") val tags: List<String>? = null,
    @SerializedName("created_at") val createdAt: Long? = null
)
