/*
 * Immutable value record of names, a flag and counters; equality, hashing and copy are generated
 * from all thirteen properties.
 */
package com.talvotix.sdk.model

/**
 * Only the last three properties accept null.
 */
data class Impression(
    val campaignName: String,
    val isDefaultConfig: Boolean,
    val impressionNumber: Int,
    val sessionImpressionNumber: Int,
    val campaignTypeImpressionNumber: Int,
    val campaignTypeSessionImpressionNumber: Int,
    val eventName: String,
    val eventNumber: Int,
    val sessionEventNumber: Int,
    val sessionNumber: Int,
    val productId: String?,
    val parameters: Map<String, String>?,
    val creativeId: String?
)
