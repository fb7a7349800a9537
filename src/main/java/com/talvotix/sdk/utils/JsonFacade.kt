package com.talvotix.sdk.utils

import com.google.gson.Gson
import java.lang.reflect.Type

/**
 * Gson behind one object; a malformed document reads as null and is logged.
 */
object JsonFacade {
    val gson = Gson()

    fun <T> fromJson(json: String, clazz: Class<T>): T? = fromJson(json, clazz as Type)

    fun <T> fromJson(json: String, type: Type): T? {
        return try {
            gson.fromJson<T>(json, type)
        } catch (e: Exception) {
            Logger.logError("Can't parse json.", e)
            null
        }
    }

    fun toJson(value: Any?): String = gson.toJson(value)
}
