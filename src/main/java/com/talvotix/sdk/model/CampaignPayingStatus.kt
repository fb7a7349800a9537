package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.model.config.InAppStatus
import com.talvotix.sdk.model.config.SubscriptionState
import com.talvotix.sdk.utils.Logger

/** Paying users have an active paid subscription or a purchased in-app product; trial users have not paid. */
enum class CampaignPayingStatus {
    @SerializedName("all_users")
    ALL_USERS,
    @SerializedName("free_users")
    FREE_USERS,
    @SerializedName("paying_users")
    PAYING_USERS,
    /** Set by parseCampaign for a value the SDK doesn't know; matches no user. */
    UNSUPPORTED;

    fun isCorresponded(subscription: SubscriptionState, inApp: InAppStatus): Boolean {
        // E.g. a TRIAL subscription with no purchased in-app counts as free; ACTIVE or PURCHASED
        // alone makes a user paying.
        val paying = subscription == SubscriptionState.ACTIVE || inApp == InAppStatus.PURCHASED
        return when (this) {
            ALL_USERS -> true
            FREE_USERS -> !paying
            PAYING_USERS -> paying
            // Logs on every check, and the campaign is never served to anyone.
            UNSUPPORTED -> {
                Logger.logError("Illegal campaign paying status.")
                false
            }
        }
    }
}
