/*
 * Carries the user's id and new-user flag as Gson reads them.
 */
package com.talvotix.sdk.model.config

import com.google.gson.annotations.SerializedName

data class User(
    @SerializedName("id") val id: String,
    @SerializedName("is_new_user") val isNewUser: Boolean
)
