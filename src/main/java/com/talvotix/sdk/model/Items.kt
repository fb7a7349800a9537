package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName

/**
 * An event a campaign is served for: the name must be equal and every listed param must equal the
 * event's param of that key (compared as text); params not listed are free.
 */
data class Event(
    @SerializedName("name") val name: String = "",
    @SerializedName("params") val params: Map<String, String>? = null
) {
    /**
     * Values compare as text: Int 5 matches "5" but Double 5.0 gives "5.0" and does not. Null
     * eventParams match only when no params are listed.
     */
    fun matches(eventName: String, eventParams: Map<String, Any>?): Boolean =
        name == eventName && params.orEmpty().all { (key, value) -> eventParams?.get(key)?.toString() == value }
}

data class CardCreativeModel(@SerializedName("id") val id: String? = null)

data class ReferrerItem(@SerializedName("id") val id: String = "")

data class PurchasedItem(@SerializedName("product") val product: String = "")
