/*
 * Every property reads from or writes to one private SharedPreferences file on each access, with
 * nothing cached in memory, so a value set through one instance is seen by any other built on the
 * same context. Booleans and nullable strings go through two delegate factories bound to fixed
 * keys. The other properties encode their types by hand: an enum by its name, MediaSource as JSON
 * and sets as string sets. reset clears the file, so every property then reads its default.
 */
package com.talvotix.sdk.core

import android.content.Context
import android.content.SharedPreferences
import com.talvotix.sdk.model.config.MediaSource
import com.talvotix.sdk.network.Environment
import com.talvotix.sdk.utils.JsonFacade
import com.talvotix.sdk.utils.extensions.edit
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The SDK's settings and user state, kept in SharedPreferences so a new client reads them back.
 */
class GeneralStorage(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("talvotix_general", Context.MODE_PRIVATE)

    var isGdprGranted: Boolean by boolean("gdpr_granted", false)
    var turnOffGeoIP: Boolean by boolean("turn_off_geo_ip", false)
    var isNewUser: Boolean by boolean("is_new_user", true)
    var subscriptionState: String? by string("subscription_state")
    var inAppStatus: String? by string("in_app_status")
    var authorizationStatus: String? by string("authorization_status")
    var referrerId: String? by string("referrer_id")
    var adjustId: String? by string("adjust_id")
    var firebaseInstanceId: String? by string("firebase_instance_id")
    var clientId: String? by string("client_id")
    var authToken: String? by string("auth_token")
    var advertisingId: String? by string("advertising_id")
    var rawLimits: String? by string("limits")
    var currencyRates: String? by string("currency_rates")

    /**
     * Reads 0 until a session number has been stored.
     */
    var sessionNumber: Int
        get() = prefs.getInt("session_number", 0)
        set(value) = prefs.edit { putInt("session_number", value) }

    /**
     * A missing name, or one that matches no Environment constant, reads as PROD.
     */
    var environment: Environment
        get() = prefs.getString("environment", null)?.let { name -> Environment.values().firstOrNull { it.name == name } }
            ?: Environment.PROD
        set(value) = prefs.edit { putString("environment", value.name) }

    /**
     * With no stored entry a fresh MediaSource() is returned, and the JSON is parsed again on
     * every read.
     */
    var mediaSource: MediaSource
        get() = prefs.getString("media_source", null)?.let { JsonFacade.fromJson(it, MediaSource::class.java) } ?: MediaSource()
        set(value) = prefs.edit { putString("media_source", JsonFacade.toJson(value)) }

    /**
     * Unlike usedDefaultCampaignTypes, a missing set reads as null rather than empty.
     */
    var trackedAppInstalls: Set<String>?
        get() = prefs.getStringSet("tracked_app_installs", null)
        set(value) = prefs.edit { putStringSet("tracked_app_installs", value) }

    /**
     * Writers replace the whole set, as UserConfig does with plus, instead of changing the set
     * they read.
     */
    var usedDefaultCampaignTypes: Set<String>
        get() = prefs.getStringSet("used_default_campaign_types", null) ?: emptySet()
        set(value) = prefs.edit { putStringSet("used_default_campaign_types", value) }

    fun reset() {
        prefs.edit { clear() }
    }

    /**
     * The stored key is the given string, not the property name, so renaming a property keeps its
     * value.
     */
    private fun boolean(key: String, default: Boolean) = object : ReadWriteProperty<Any, Boolean> {
        override fun getValue(thisRef: Any, property: KProperty<*>) = prefs.getBoolean(key, default)
        override fun setValue(thisRef: Any, property: KProperty<*>, value: Boolean) = prefs.edit { putBoolean(key, value) }
    }

    /**
     * Writing null removes the key, since putString with null acts as remove, and the next read
     * returns null.
     */
    private fun string(key: String) = object : ReadWriteProperty<Any, String?> {
        override fun getValue(thisRef: Any, property: KProperty<*>): String? = prefs.getString(key, null)
        override fun setValue(thisRef: Any, property: KProperty<*>, value: String?) = prefs.edit { putString(key, value) }
    }
}
