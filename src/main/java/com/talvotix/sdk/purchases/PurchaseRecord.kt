package com.talvotix.sdk.purchases

import com.google.gson.annotations.SerializedName

/** A purchase sent to the server for validation, as `purchases/validate` takes it. */
data class PurchaseRecord(
    @SerializedName("product_id") val productId: String,
    @SerializedName("is_subscription") val isSubscription: Boolean,
    @SerializedName("transaction_id") val transactionId: String,
    @SerializedName("purchase_token") val purchaseToken: String
)
