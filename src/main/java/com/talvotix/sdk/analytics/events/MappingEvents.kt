package com.talvotix.sdk.analytics.events

import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.utils.extensions.getCurrentTimeIntervalMillis

/** The tracked apps found installed (Talvotix.checkAppInstalls). */
internal data class AppInstallEvent(
    @SerializedName("installed_apps") val installedApps: List<String>,
    @SerializedName("session_id") val sessionId: String,
    @SerializedName("timestamp") val timestamp: Double = getCurrentTimeIntervalMillis()
) : EventModel

/** Maps the user to their Firebase app instance id. */
internal data class FirebaseMappingEvent(
    @SerializedName("firebase_app_instance_id") val firebaseAppInstanceId: String,
    @SerializedName("session_id") val sessionId: String,
    @SerializedName("timestamp") val timestamp: Double = getCurrentTimeIntervalMillis()
) : EventModel

/** Maps the user to their e-mail address (Talvotix.setUserEmail). */
internal data class MailingStatusMappingEvent(
    @SerializedName("email") val email: String,
    @SerializedName("session_id") val sessionId: String,
    @SerializedName("timestamp") val timestamp: Double = getCurrentTimeIntervalMillis()
) : EventModel
