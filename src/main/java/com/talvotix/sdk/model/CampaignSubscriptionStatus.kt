/*
 * Maps a campaign's subscription_status value to a test against the user's SubscriptionState.
 * ALL_USERS accepts any state, and each of the other three known values accepts exactly one state.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.model.config.SubscriptionState
import com.talvotix.sdk.utils.Logger

enum class CampaignSubscriptionStatus {
    @SerializedName("all_users")
    ALL_USERS,
    @SerializedName("inactive_users")
    INACTIVE_USERS,
    @SerializedName("trial_users")
    TRIAL_USERS,
    @SerializedName("active_users")
    ACTIVE_USERS,
    /** Set by parseCampaign for a value the SDK doesn't know; matches no user. */
    UNSUPPORTED;

    fun isCorresponded(state: SubscriptionState) =
        when (this) {
            ALL_USERS -> true
            INACTIVE_USERS -> state == SubscriptionState.INACTIVE
            TRIAL_USERS -> state == SubscriptionState.TRIAL
            ACTIVE_USERS -> state == SubscriptionState.ACTIVE
            // Logs on every check it is asked to make, then refuses.
            UNSUPPORTED -> {
                Logger.logError("Illegal campaign subscription status.")
                false
            }
        }
}
