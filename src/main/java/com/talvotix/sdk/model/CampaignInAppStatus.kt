/*
 * Names which purchase history a campaign targets, read from lowercase JSON values through Gson,
 * and tests a user's InAppStatus against it.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.model.config.InAppStatus
import com.talvotix.sdk.utils.Logger

enum class CampaignInAppStatus {
    @SerializedName("all_users")
    ALL_USERS,
    @SerializedName("free_users")
    FREE_USERS,
    @SerializedName("paying_users")
    PAYING_USERS,
    UNSUPPORTED;

    fun isCorresponded(status: InAppStatus) =
        when (this) {
            ALL_USERS -> true
            // Free means never purchased, so any other InAppStatus value fails this check.
            FREE_USERS -> status == InAppStatus.NEVER_PURCHASED
            PAYING_USERS -> status == InAppStatus.PURCHASED
            // Matches no user: logs an error and returns false for every status.
            UNSUPPORTED -> {
                Logger.logError("Illegal campaign inapp status.")
                false
            }
        }
}
