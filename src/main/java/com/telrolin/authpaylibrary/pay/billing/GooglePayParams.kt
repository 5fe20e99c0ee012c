package com.telrolin.authpaylibrary.pay.billing

/**
 * One purchase request: the Play product, its type (BillingClient.ProductType.INAPP or SUBS),
 * and for a subscription the index of the offer to buy.
 */
data class GooglePayParams(
    val productId: String,
    val productType: String,
    val offerIndex: Int
)
