/*
 * Names which authorization state a campaign targets, read from lowercase JSON values through
 * Gson, and tests a user's AuthorizationStatus against it.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.model.config.AuthorizationStatus
import com.talvotix.sdk.utils.Logger

enum class CampaignAuthorizationStatus {
    @SerializedName("all_users")
    ALL_USERS,
    @SerializedName("unauthorized")
    UNAUTHORIZED,
    @SerializedName("authorized")
    AUTHORIZED,
    /**
     * Has no serialized alias, so none of the lowercase JSON values above map to it.
     */
    UNSUPPORTED;

    fun isCorresponded(status: AuthorizationStatus) =
        when (this) {
            ALL_USERS -> true
            AUTHORIZED -> status == AuthorizationStatus.AUTHORIZED
            UNAUTHORIZED -> status == AuthorizationStatus.UNAUTHORIZED
            // Matches no user: logs an error and returns false for every status.
            UNSUPPORTED -> {
                Logger.logError("Illegal campaign authorization status.")
                false
            }
        }
}
