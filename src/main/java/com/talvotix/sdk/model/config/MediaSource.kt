package com.talvotix.sdk.model.config

import com.google.gson.annotations.SerializedName

/**
 * Install attribution, sent with the config request. All fields are empty until the caller sets
 * them.
 */
data class MediaSource(
    @SerializedName("media_source") val mediaSource: String? = null,
    @SerializedName("campaign") val campaign: String? = null,
    @SerializedName("ad_group") val adGroup: String? = null,
    @SerializedName("creative") val creative: String? = null
)
