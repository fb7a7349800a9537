/*
 * The offer list is stored as one JSON array under a single key. Each entry pairs the LtoInfo,
 * with its campaign nulled out, with that campaign's own JSON tree, and loading joins the two back
 * together. saveOffers replaces the whole list on each call.
 */
package com.talvotix.sdk.core.lto

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.talvotix.sdk.model.ILtoCampaign
import com.talvotix.sdk.model.LtoInfo
import com.talvotix.sdk.model.parseCampaign
import com.talvotix.sdk.utils.JsonFacade
import com.talvotix.sdk.utils.extensions.edit

/**
 * The active offers, persisted so they survive a restart. Each campaign is kept as its JSON (which
 * carries its "type") and parsed back through the model's parseCampaign.
 */
internal class LtoCampaignsStorage(context: Context) {
    private val prefs = context.getSharedPreferences("talvotix_lto_offers", Context.MODE_PRIVATE)

    private data class StoredOffer(
        @SerializedName("offer") val offer: LtoInfo,
        @SerializedName("campaign") val campaign: JsonObject?
    )

    fun loadActiveOffers(): List<LtoInfo> {
        val json = prefs.getString(KEY, null) ?: return emptyList()
        // A missing key or a null parse result both give an empty list.
        val stored: List<StoredOffer> = JsonFacade.fromJson(json, object : TypeToken<List<StoredOffer>>() {}.type)
            ?: return emptyList()
        // A stored campaign that parseCampaign does not return as an ILtoCampaign, or no stored
        // campaign at all, leaves the offer's campaign null.
        return stored.map { it.offer.copy(campaign = it.campaign?.let { raw -> parseCampaign(raw) as? ILtoCampaign }) }
    }

    @Synchronized
    fun saveOffers(offers: List<LtoInfo>) {
        // toJsonTree serializes the campaign by its runtime class, so the fields of the concrete
        // campaign type are kept with its type.
        val stored = offers.map { offer ->
            StoredOffer(offer.copy(campaign = null), offer.campaign?.let { JsonFacade.gson.toJsonTree(it).asJsonObject })
        }
        prefs.edit { putString(KEY, JsonFacade.toJson(stored)) }
    }

    fun reset() = prefs.edit { remove(KEY) }

    private companion object {
        const val KEY = "active_offers"
    }
}
