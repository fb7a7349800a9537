/*
 * Holds a game-defined event and is serialised with Gson. create copies the level state's current
 * values, so later changes to LevelStateInfo leave an already built event unchanged. timestamp
 * defaults to the moment of construction.
 */
package com.talvotix.sdk.analytics.events

import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.analytics.model.LevelStateInfo
import com.talvotix.sdk.utils.extensions.getCurrentTimeIntervalMillis

/**
 * A game-defined event (Talvotix.trackCustomEvent) with its parameters, the statuses, the level
 * state and the session.
 */
internal data class CustomSessionEvent(
    @SerializedName("event_name") val eventName: String,
    @SerializedName("params") val params: Map<String, Any>?,
    @SerializedName("subscriptionStatus") val subscriptionStatus: String,
    @SerializedName("inAppStatus") val inAppStatus: String,
    @SerializedName("mode") val mode: String?,
    @SerializedName("maxLevel") val maxLevel: Int?,
    @SerializedName("level") val level: Int?,
    @SerializedName("sessionNumber") val sessionNumber: Int,
    @SerializedName("session_id") val sessionId: String,
    @SerializedName("timestamp") val timestamp: Double = getCurrentTimeIntervalMillis()
) : EventModel {
    companion object {
        /**
         * mode, maxLevel and level are each null while the game hasn't set them.
         */
        fun create(event: String, params: Map<String, Any>?, subscription: String, inApp: String,
                   levelState: LevelStateInfo, sessionNumber: Int, sessionId: String) = CustomSessionEvent(
            eventName = event, params = params, subscriptionStatus = subscription, inAppStatus = inApp,
            mode = levelState.mode, maxLevel = levelState.maxLevel, level = levelState.level,
            sessionNumber = sessionNumber, sessionId = sessionId
        )
    }
}
