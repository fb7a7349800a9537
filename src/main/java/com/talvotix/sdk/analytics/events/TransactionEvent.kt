/*
 * Builds one flat analytics record for a transaction. The companion's create method copies values
 * from a transaction, its bonus, an optional impression and product, the subscription and in-app
 * status, and the level state into this data class. Gson then writes each property under the key
 * given in its SerializedName annotation. The timestamp is filled in when the object is built, not
 * supplied by callers.
 */
package com.talvotix.sdk.analytics.events

import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.analytics.model.BonusInfo
import com.talvotix.sdk.analytics.model.LevelStateInfo
import com.talvotix.sdk.analytics.model.ProductInfo
import com.talvotix.sdk.analytics.model.Transaction
import com.talvotix.sdk.model.Impression
import com.talvotix.sdk.model.config.InAppStatus
import com.talvotix.sdk.model.config.SubscriptionState
import com.talvotix.sdk.utils.extensions.getCurrentTimeIntervalMillis

/**
 * The JSON key comes from the annotation string, not the property name, so renaming a property is
 * safe but editing an annotation changes the output (bonusGroup is written as "group" and
 * isDefault as "isDefaultConfig"). The timestamp default is evaluated on each construction. copy()
 * reuses the existing value, so a copied event keeps the original time.
 */
data class TransactionEvent(
    @SerializedName("transaction_id")           val transactionId: String,
    @SerializedName("transaction_type")         val transactionType: String,
    @SerializedName("transaction_source")       val transactionSource: String?,
    @SerializedName("bonus_type")               val bonusType: String,
    @SerializedName("group")                    val bonusGroup: String?,
    @SerializedName("bonus_value")              val bonusValue: Int,
    @SerializedName("bonus_balance")            val bonusBalance: Int,
    @SerializedName("campaignName")             val campaignName: String?,
    @SerializedName("impressionNumber")         val impressionNumber: Int?,
    @SerializedName("sessionImpressionNumber")  val sessionImpressionNumber: Int?,
    @SerializedName("campaignTypeImpressionNumber") val campaignTypeImpressionNumber: Int?,
    @SerializedName("campaignTypeSessionImpressionNumber") val campaignTypeSessionImpressionNumber: Int?,
    @SerializedName("eventName")                val eventName: String?,
    @SerializedName("eventNumber")              val eventNumber: Int?,
    @SerializedName("sessionEventNumber")       val sessionEventNumber: Int?,
    @SerializedName("sessionNumber")            val sessionNumber: Int?,
    @SerializedName("isDefaultConfig")          val isDefault: Boolean?,
    @SerializedName("product_id")               val productId: String?,
    @SerializedName("price")                    val price: String?,
    @SerializedName("currency")                 val currency: String?,
    @SerializedName("subscriptionStatus")       val subscriptionStatus: String,
    @SerializedName("inAppStatus")              val inAppStatus: String,
    @SerializedName("timestamp")                val timestamp: Double = getCurrentTimeIntervalMillis(),
    @SerializedName("mode")                     val mode: String?,
    @SerializedName("maxLevel")                 val maxLevel: Int?,
    @SerializedName("level")                    val level: Int?,
    @SerializedName("session_id")               val sessionId: String?,
    @SerializedName("creative_id")              val creativeId: String?
) : EventModel {

    companion object {
        /**
         * Every argument except impression and product is non-null. A null impression leaves all
         * ten impression fields null (campaignName through creativeId). A null product leaves
         * productId, price and currency null. For example, a purchase made with no campaign shown
         * still gets product and bonus data but no campaign data.
         */
        fun create(
            info: Transaction,
            bonus: BonusInfo,
            sessionNumber: Int,
            impression: Impression?,
            product: ProductInfo?,
            subscription: SubscriptionState,
            inApp: InAppStatus,
            levelState: LevelStateInfo,
            sessionId: String
        ): TransactionEvent {
            // Type, subscription and in-app status are stored as their key and stringValue
            // strings, so the record holds plain text. bonusValue takes the bonus quantity and
            // bonusBalance the final balance after it. timestamp is left out so its default
            // applies.
            return TransactionEvent(
                transactionId = info.id,
                transactionType = info.type.key,
                transactionSource = info.source,
                bonusType = bonus.name,
                bonusGroup = bonus.group,
                bonusValue = bonus.quantity,
                bonusBalance = bonus.finalBalance,
                campaignName = impression?.campaignName,
                impressionNumber = impression?.impressionNumber,
                sessionImpressionNumber = impression?.sessionImpressionNumber,
                campaignTypeImpressionNumber = impression?.campaignTypeImpressionNumber,
                campaignTypeSessionImpressionNumber = impression?.campaignTypeSessionImpressionNumber,
                eventName = impression?.eventName,
                eventNumber = impression?.eventNumber,
                sessionEventNumber = impression?.sessionEventNumber,
                sessionNumber = sessionNumber,
                isDefault = impression?.isDefaultConfig,
                productId = product?.productId,
                price = product?.price,
                currency = product?.currency,
                subscriptionStatus = subscription.stringValue,
                inAppStatus = inApp.stringValue,
                mode = levelState.mode,
                maxLevel = levelState.maxLevel,
                level = levelState.level,
                sessionId = sessionId,
                creativeId = impression?.creativeId
            )
        }
    }
}
