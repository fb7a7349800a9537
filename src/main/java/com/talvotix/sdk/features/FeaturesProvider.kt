/*
 * Resolves feature settings from two raw maps, remote and bundled defaults, together with the
 * user's state. Each setter stores its value and then calls resolve, which rebuilds the whole map
 * that getFeature reads. For every name, the remote entry is tried before the default one, and the
 * first whose targeting fits the user and the used products wins.
 */
package com.talvotix.sdk.features

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.talvotix.sdk.core.CampaignsTracker
import com.talvotix.sdk.core.GeneralStorage
import com.talvotix.sdk.core.UserState
import com.talvotix.sdk.model.BasicCampaign
import com.talvotix.sdk.model.config.AuthorizationStatus
import com.talvotix.sdk.model.config.InAppStatus
import com.talvotix.sdk.model.config.SubscriptionState
import com.talvotix.sdk.utils.JsonFacade
import com.talvotix.sdk.utils.Logger

/**
 * Remote features over the bundled defaults, per feature name. A feature may target users with a
 * campaign's keys (subscription_status, inapp_status, social_authorization_status, paying_status,
 * include/exclude_referrer_ids, include/exclude_if_all/any_purchased); a remote feature that does
 * not fit the user falls back to the default one. Targeting keys are not part of the settings read;
 * an unknown status value is no rule.
 */
internal class FeaturesProvider(private val tracker: CampaignsTracker, generalStorage: GeneralStorage) : Features {
    /**
     * Each of these fields is replaced as a whole by a setter and is never changed in place.
     */
    @Volatile private var remote: Map<String, JsonElement> = emptyMap()
    @Volatile private var defaults: Map<String, JsonElement> = emptyMap()
    private val user = UserState(generalStorage)

    /**
     * Rebuilt on every resolve and read by getFeature without a lock.
     */
    @Volatile
    private var features: Map<String, Map<String, Any?>> = emptyMap()

    fun setupFeatures(features: Map<String, JsonElement>) { remote = features; resolve() }
    fun setupDefaultFeatures(features: Map<String, JsonElement>) { defaults = features; resolve() }
    fun setSubscriptionStatus(value: SubscriptionState) { user.subscriptionStatus = value; resolve() }
    fun setInAppStatus(value: InAppStatus) { user.inAppStatus = value; resolve() }
    fun setAuthorizationStatus(value: AuthorizationStatus) { user.authorizationStatus = value; resolve() }
    fun setReferrerId(value: String?) { user.referrerId = value; resolve() }
    /**
     * A purchase changes tracker.allUsedProducts, which the include/exclude purchased rules check.
     */
    fun onProductPurchase() = resolve()

    override fun getFeature(name: String): Map<String, Any?>? = features[name]

    /**
     * Runs one rebuild at a time, so the rebuild that finishes last has read every value stored
     * before it began.
     */
    @Synchronized
    private fun resolve() {
        val usedProducts = tracker.allUsedProducts
        // Example: remote "promo" targets paying users and defaults hold "promo" as 1. A free user
        // gets {"value": 1}, and a name is dropped when neither entry yields settings.
        features = (remote.keys + defaults.keys).mapNotNull { name ->
            listOfNotNull(remote[name], defaults[name]).firstNotNullOfOrNull { settings(it, usedProducts) }?.let { name to it }
        }.toMap()
    }

    private fun settings(feature: JsonElement, usedProducts: Collection<String>): Map<String, Any?>? {
        // A bare value such as true becomes {"value": true} and has no targeting.
        if (!feature.isJsonObject) return mapOf("value" to JsonFacade.gson.fromJson(feature, Any::class.java))
        return try {
            // Only the targeting keys are copied, so other settings are not read as campaign
            // fields.
            val targetingJson = JsonObject().apply {
                feature.asJsonObject.entrySet().filter { it.key in TARGETING_KEYS }.forEach { add(it.key, it.value) }
            }
            val targeting = JsonFacade.gson.fromJson(targetingJson, BasicCampaign::class.java).info
            // Null here makes resolve try the default entry instead.
            if (!user.fits(targeting, usedProducts)) return null
            JsonFacade.gson.fromJson<Map<String, Any?>>(feature, mapType) - TARGETING_KEYS
        } catch (e: Exception) {
            Logger.logError("Can't read feature $feature", e)
            null
        }
    }

    private companion object {
        val mapType = object : TypeToken<Map<String, Any?>>() {}.type
        val TARGETING_KEYS = setOf("subscription_status", "inapp_status", "social_authorization_status", "paying_status",
            "include_referrer_ids", "exclude_referrer_ids", "exclude_if_all_purchased", "exclude_if_any_purchased",
            "include_if_all_purchased", "include_if_any_purchased")
    }
}
