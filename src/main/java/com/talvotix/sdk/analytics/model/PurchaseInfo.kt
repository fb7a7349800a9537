/*
 * A purchased product with its store transaction id, if any.
 */
package com.talvotix.sdk.analytics.model

data class PurchaseInfo(
    val product: ProductInfo,
    val transactionId: String?
)
