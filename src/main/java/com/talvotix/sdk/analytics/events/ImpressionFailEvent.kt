/*
 * Builds the record of an impression that failed to show, with Gson field names for serialization,
 * as an EventModel. The companion's create fills it from an Impression, the failure reason,
 * subscription and in-app status strings, and a LevelStateInfo.
 */
package com.talvotix.sdk.analytics.events

import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.analytics.model.LevelStateInfo
import com.talvotix.sdk.model.Impression
import com.talvotix.sdk.utils.extensions.getCurrentTimeIntervalMillis

/**
 * Some JSON keys differ from the property names: isDefault is written as "isDefaultConfig" and
 * creativeId as "creative_id". The timestamp default runs each time an instance is built, so it
 * records construction time, not the time the impression was made.
 */
data class ImpressionFailEvent(
    @SerializedName("campaignName")
    val campaignName: String,

    @SerializedName("impressionNumber")
    val impressionNumber: Int,

    @SerializedName("sessionImpressionNumber")
    val sessionImpressionNumber: Int,

    @SerializedName("campaignTypeImpressionNumber")
    val campaignTypeImpressionNumber: Int,

    @SerializedName("campaignTypeSessionImpressionNumber")
    val campaignTypeSessionImpressionNumber: Int,

    @SerializedName("eventName")
    val eventName: String,

    @SerializedName("eventNumber")
    val eventNumber: Int,

    @SerializedName("sessionEventNumber")
    val sessionEventNumber: Int,

    @SerializedName("isDefaultConfig")
    val isDefault: Boolean,

    @SerializedName("reason")
    val reason: String,

    @SerializedName("subscriptionStatus")
    val subscriptionStatus: String,

    @SerializedName("inAppStatus")
    val inAppStatus: String,

    @SerializedName("timestamp")
    val timestamp: Double = getCurrentTimeIntervalMillis(),


    @SerializedName("parameters")
    val parameters: Map<String, String>? = null,

    // LevelStateInfo
    @SerializedName("mode")
    val mode: String?,

    @SerializedName("maxLevel")
    val maxLevel: Int?,

    @SerializedName("level")
    val level: Int?,

    @SerializedName("creative_id")
    val creativeId: String?
) : EventModel {
    companion object {
        /**
         * Its value is the same string as the JSON key of the reason field.
         */
        const val FAIL_REASON = "reason"

        /**
         * Every counter and the campaign and event names are copied from the impression as they
         * are. The reason and status strings pass through unchanged, and mode, maxLevel and level
         * come from levelState and may be null. Timestamp is not passed, so it is set when create
         * is called.
         */
        fun create(
            impression: Impression,
            reason: String,
            subscription: String,
            inApp: String,
            levelState: LevelStateInfo
        ) = ImpressionFailEvent(
            campaignName = impression.campaignName,
            impressionNumber = impression.impressionNumber,
            sessionImpressionNumber =  impression.sessionImpressionNumber,
            campaignTypeImpressionNumber = impression.campaignTypeImpressionNumber,
            campaignTypeSessionImpressionNumber = impression.campaignTypeSessionImpressionNumber,
            eventName = impression.eventName,
            eventNumber = impression.eventNumber,
            sessionEventNumber = impression.sessionEventNumber,
            isDefault = impression.isDefaultConfig,
            reason = reason,
            subscriptionStatus = subscription,
            inAppStatus = inApp,
            parameters = impression.parameters,
            mode = levelState.mode,
            maxLevel = levelState.maxLevel,
            level = levelState.level,
            creativeId = impression.creativeId
        )
    }
}
