package com.talvotix.sdk.utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.InstanceCreator
import com.talvotix.sdk.model.NestedCampaign
import com.talvotix.sdk.model.TemporaryLimitsGroup
import java.lang.reflect.Type

/**
 * Gson behind one object; a malformed document reads as null and is logged.
 */
object JsonFacade {
    // TemporaryLimitsGroup and NestedCampaign have no no-arg constructor: without a creator Gson leaves
    // their absent defaults (lists, product context) null.
    val gson: Gson = GsonBuilder()
        .registerTypeAdapter(TemporaryLimitsGroup::class.java, InstanceCreator { TemporaryLimitsGroup(0) })
        .registerTypeAdapter(NestedCampaign::class.java, InstanceCreator { NestedCampaign("", "", null) })
        .create()

    /**
     * This delegates to the Type overload, so both share the same catch and log.
     */
    fun <T> fromJson(json: String, clazz: Class<T>): T? = fromJson(json, clazz as Type)

    fun <T> fromJson(json: String, type: Type): T? {
        return try {
            gson.fromJson<T>(json, type)
        } catch (e: Exception) {
            Logger.logError("Can't parse json.", e)
            null
        }
    }

    /**
     * By default, Gson leaves null fields out of the output.
     */
    fun toJson(value: Any?): String = gson.toJson(value)
}
