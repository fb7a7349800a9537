/*
 * Builds the ad impression record that is serialized to JSON under the keys named by its
 * SerializedName annotations and handled as an EventModel. Callers use one of the two companion
 * create overloads. Both copy the campaign and counter fields from an Impression, the level fields
 * from a LevelStateInfo and the session id in the same way. Each then copies mediation data from
 * either an IronSource or an AppLovin impression object into that network's own set of fields.
 * Fields the chosen network does not supply stay at their null defaults, and timestamp is read
 * from getCurrentTimeIntervalMillis when the object is built, since neither overload passes one.
 */
package com.talvotix.sdk.analytics.events

import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.analytics.model.ApplovinImpressionData
import com.talvotix.sdk.analytics.model.IronSourceImpressionData
import com.talvotix.sdk.analytics.model.LevelStateInfo
import com.talvotix.sdk.model.Impression
import com.talvotix.sdk.utils.extensions.getCurrentTimeIntervalMillis

// Ad impression event structure
data class AdsImpressionEvent(
    @SerializedName("campaignName")
    val campaignName: String,
    @SerializedName("impressionNumber")
    val impressionNumber: Int,
    @SerializedName("sessionImpressionNumber")
    val sessionImpressionNumber: Int,
    @SerializedName("campaignTypeImpressionNumber")
    val campaignTypeImpressionNumber: Int,
    @SerializedName("campaignTypeSessionImpressionNumber")
    val campaignTypeSessionImpressionNumber : Int,
    @SerializedName("eventName")
    val eventName: String,
    @SerializedName("eventNumber")
    val eventNumber: Int,
    @SerializedName("sessionEventNumber")
    val sessionEventNumber: Int,
    @SerializedName("sessionNumber")
    val sessionNumber: Int,
    @SerializedName("isDefaultConfig")
    val isDefault: Boolean,
    @SerializedName("product_id")
    val productId: String?,
    @SerializedName("adUnitId") val adUnitId: String? = null,
    @SerializedName("networkName") val networkName: String? = null,
    @SerializedName("publisherRevenue") val publisherRevenue: Double? = null,
    @SerializedName("precision") val precision: String? = null,
    @SerializedName("instanceId") val instanceId: String? = null,
    @SerializedName("adNetwork") val adNetwork: String? = null,
    @SerializedName("instanceName") val instanceName: String? = null,
    @SerializedName("adUnit") val adUnit: String? = null,
    @SerializedName("revenue") val revenue: Double? = null,
    @SerializedName("ab") val ab: String? = null,
    @SerializedName("auctionId") val auctionId: String? = null,
    @SerializedName("segmentName") val segmentName: String? = null,
    @SerializedName("lifetimeRevenue") val lifetimeRevenue: Double? = null,
    @SerializedName("encryptedCPM") val encryptedCPM: String? = null,

    @SerializedName("impression_id")
    val impressionId: String?,
    @SerializedName("subscriptionStatus")
    val subscriptionStatus: String,
    @SerializedName("inAppStatus")
    val inAppStatus: String,
    @SerializedName("timestamp")
    val timestamp: Double = getCurrentTimeIntervalMillis(),

    @SerializedName("parameters")
    val parameters: Map<String,String>? = null,

    @SerializedName("mode")
    val mode: String?,
    @SerializedName("maxLevel")
    val maxLevel: Int?,
    @SerializedName("level")
    val level: Int?,
    @SerializedName("session_id")
    val sessionId: String?,
    @SerializedName("creative_id")
    val creativeId: String?
) : EventModel {
    // Which overload runs is decided at compile time by the declared type of the adsImpression
    // argument. Each call returns a new event, and the two overloads share no state.
    companion object {
        /**
         * Maps an IronSource impression. The subscription and inApp strings go into
         * subscriptionStatus and inAppStatus unchanged.
         */
        fun create(
            impression: Impression,
            adsImpression: IronSourceImpressionData,
            subscription: String,
            inApp: String,
            levelState: LevelStateInfo,
            sessionId: String
        ): AdsImpressionEvent {
            // The source id lands in instanceId and network lands in adNetwork, while adUnitId,
            // networkName and publisherRevenue are left null. The nullable parameters without
            // defaults (productId, impressionId, mode, maxLevel, level, sessionId, creativeId)
            // must be passed even when their value is null, so dropping one of these arguments
            // stops the call from compiling.
            return AdsImpressionEvent(
                campaignName = impression.campaignName,
                impressionNumber = impression.impressionNumber,
                sessionImpressionNumber = impression.sessionImpressionNumber,
                campaignTypeImpressionNumber = impression.campaignTypeImpressionNumber,
                campaignTypeSessionImpressionNumber = impression.campaignTypeSessionImpressionNumber,
                eventName = impression.eventName,
                eventNumber = impression.eventNumber,
                sessionEventNumber = impression.sessionEventNumber,
                sessionNumber = impression.sessionNumber,
                isDefault = impression.isDefaultConfig,
                productId = impression.productId,
                impressionId = adsImpression.impressionId,
                adNetwork = adsImpression.network,
                instanceName = adsImpression.instanceName,
                adUnit = adsImpression.adUnit,
                revenue = adsImpression.revenue,
                precision = adsImpression.precision,
                ab = adsImpression.ab,
                auctionId = adsImpression.auctionId,
                segmentName = adsImpression.segmentName,
                lifetimeRevenue = adsImpression.lifetimeRevenue,
                encryptedCPM = adsImpression.encryptedCPM,
                subscriptionStatus = subscription,
                inAppStatus = inApp,
                instanceId = adsImpression.id,
                parameters = impression.parameters,
                mode = levelState.mode,
                maxLevel = levelState.maxLevel,
                level = levelState.level,
                sessionId = sessionId,
                creativeId = impression.creativeId
            )
        }

        /**
         * Maps an AppLovin impression onto the AppLovin-side fields. IronSource-only fields such
         * as adNetwork, instanceName, adUnit, auctionId, segmentName, lifetimeRevenue and
         * encryptedCPM are left null.
         */
        fun create(
            impression: Impression,
            adsImpression: ApplovinImpressionData,
            subscription: String,
            inApp: String,
            levelState: LevelStateInfo,
            sessionId: String
        ): AdsImpressionEvent {
            // The same source property names go to different JSON keys than in the IronSource
            // overload. id becomes adUnitId rather than instanceId, network becomes networkName
            // rather than adNetwork, and revenue becomes publisherRevenue rather than revenue, so
            // the two networks' events carry their revenue under different keys. precision is the
            // only mediation field that both overloads fill in the same way.
            return AdsImpressionEvent(
                campaignName = impression.campaignName,
                impressionNumber = impression.impressionNumber,
                sessionImpressionNumber = impression.sessionImpressionNumber,
                campaignTypeImpressionNumber = impression.campaignTypeImpressionNumber,
                campaignTypeSessionImpressionNumber = impression.campaignTypeSessionImpressionNumber,
                eventName = impression.eventName,
                eventNumber = impression.eventNumber,
                sessionEventNumber = impression.sessionEventNumber,
                sessionNumber = impression.sessionNumber,
                isDefault = impression.isDefaultConfig,
                productId = impression.productId,
                impressionId = adsImpression.impressionId,
                adUnitId = adsImpression.id,
                networkName = adsImpression.network,
                publisherRevenue = adsImpression.revenue,
                precision = adsImpression.precision,
                subscriptionStatus = subscription,
                inAppStatus = inApp,
                parameters = impression.parameters,
                mode = levelState.mode,
                maxLevel = levelState.maxLevel,
                level = levelState.level,
                sessionId = sessionId,
                creativeId = impression.creativeId
            )
        }
    }
}
