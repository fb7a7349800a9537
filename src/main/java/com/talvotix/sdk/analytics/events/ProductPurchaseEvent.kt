/*
 * Builds the analytics event recorded when a product is bought from a campaign impression, in a
 * form Gson can serialize. The companion's create copies the campaign name, counters, config flag,
 * parameters and creative id from an Impression. It takes product, price, currency and transaction
 * from PurchaseInfo and mode and level values from LevelStateInfo, and adds the subscription
 * status, in-app status and session id passed in. The timestamp is not passed in; its default
 * fills it when the object is built. JSON keys come from the SerializedName annotations, so
 * isDefault is written as isDefaultConfig.
 */
package com.talvotix.sdk.analytics.events

import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.analytics.model.LevelStateInfo
import com.talvotix.sdk.analytics.model.PurchaseInfo
import com.talvotix.sdk.model.Impression
import com.talvotix.sdk.utils.extensions.getCurrentTimeIntervalMillis

/**
 * Keys mix camelCase and snake_case (product_id, transaction_id, session_id), so renaming a Kotlin
 * property leaves the output unchanged, while editing an annotation changes the key consumers
 * receive. Price and currency are non-null, but transactionId, mode, maxLevel, level, sessionId
 * and creativeId may be null.
 */
data class ProductPurchaseEvent(
    @SerializedName("campaignName") val campaignName: String,
    @SerializedName("impressionNumber") val impressionNumber: Int,
    @SerializedName("sessionImpressionNumber") val sessionImpressionNumber: Int,
    @SerializedName("campaignTypeImpressionNumber") val campaignTypeImpressionNumber: Int,
    @SerializedName("campaignTypeSessionImpressionNumber") val campaignTypeSessionImpressionNumber: Int,
    @SerializedName("eventName") val eventName: String,
    @SerializedName("eventNumber") val eventNumber: Int,
    @SerializedName("sessionEventNumber") val sessionEventNumber: Int,
    @SerializedName("sessionNumber") val sessionNumber: Int,
    @SerializedName("isDefaultConfig") val isDefault: Boolean,
    @SerializedName("product_id") val productId: String,
    @SerializedName("price") val price: String,
    @SerializedName("currency") val currency: String,
    @SerializedName("transaction_id") val transactionId: String?,
    @SerializedName("subscriptionStatus") val subscriptionStatus: String,
    @SerializedName("inAppStatus") val inAppStatus: String,
    @SerializedName("timestamp") val timestamp: Double = getCurrentTimeIntervalMillis(),
    @SerializedName("parameters") val parameters: Map<String, String>? = null,
    @SerializedName("mode") val mode: String?,
    @SerializedName("maxLevel") val maxLevel: Int?,
    @SerializedName("level") val level: Int?,
    @SerializedName("session_id") val sessionId: String?,
    @SerializedName("creative_id") val creativeId: String?
) : EventModel {

    companion object {
        const val PURCHASE_INFO = "purchase_info"

        /**
         * Because create leaves timestamp to its default, the value comes from
         * getCurrentTimeIntervalMillis when create runs, not from any time stored on the purchase.
         */
        fun create(
            impression: Impression,
            purchase: PurchaseInfo,
            subscription: String,
            inApp: String,
            levelState: LevelStateInfo,
            sessionId: String
        ): ProductPurchaseEvent {
            // A product whose price or currency is null yields an empty string for that field, so
            // a null price is serialized as "price": "" rather than null.
            return ProductPurchaseEvent(
                campaignName = impression.campaignName,
                impressionNumber = impression.impressionNumber,
                sessionImpressionNumber = impression.sessionImpressionNumber,
                campaignTypeImpressionNumber = impression.campaignTypeImpressionNumber,
                campaignTypeSessionImpressionNumber = impression.campaignTypeSessionImpressionNumber,
                eventName = impression.eventName,
                eventNumber = impression.eventNumber,
                sessionEventNumber = impression.sessionEventNumber,
                sessionNumber = impression.sessionNumber,
                isDefault = impression.isDefaultConfig,
                productId = purchase.product.productId,
                price = purchase.product.price ?: "",
                currency = purchase.product.currency ?: "",
                transactionId = purchase.transactionId,
                subscriptionStatus = subscription,
                inAppStatus = inApp,
                parameters = impression.parameters,
                mode = levelState.mode,
                maxLevel = levelState.maxLevel,
                level = levelState.level,
                sessionId = sessionId,
                creativeId = impression.creativeId
            )
        }
    }
}
