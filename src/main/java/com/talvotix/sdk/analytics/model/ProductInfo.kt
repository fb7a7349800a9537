/*
 * The product, price and currency reported with purchase events.
 */
package com.talvotix.sdk.analytics.model

data class ProductInfo(
    val productId: String,
    val price: String?,
    val currency: String?
)
