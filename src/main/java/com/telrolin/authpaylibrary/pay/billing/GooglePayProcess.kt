/*
 * Runs a Play purchase as a chain of callbacks: tryPayOrSub waits for GooglePayBilling's shared
 * connection, queries the one product and launches the billing flow; Play then answers in
 * onPurchasesUpdated, because this object is the listener on the billing client. Each purchased
 * item goes to deliverAndConsume, and its outcome, like every failure on the way, reaches the
 * listener set by setPayUIProcessListener; with none set, results are dropped.
 */
package com.telrolin.authpaylibrary.pay.billing

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.telrolin.authpaylibrary.AuthPayCore
import com.telrolin.authpaylibrary.R

/**
 * One Google Play purchase at a time: connect, fetch the product, launch the billing flow; the
 * purchase the flow reports is delivered by the backend and consumed before onSuccess.
 */
class GooglePayProcess private constructor() : PurchasesUpdatedListener {

    /**
     * onSuccess comes once per purchase delivered and consumed, so a flow reporting two purchases
     * calls it twice.
     */
    interface PayProcessListener {
        fun onSuccess()
        fun onError(errCode: Int, msg: String?)
    }

    companion object {
        /**
         * One shared instance, since the billing client registers it as its purchases listener.
         */
        private val payProcess: GooglePayProcess by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            GooglePayProcess()
        }

        fun getInstance(): GooglePayProcess = payProcess

        /**
         * The text for a billing response code; a code that is not a billing one shows msg when
         * there is one.
         */
        fun getPayErrorMsg(code: Int, msg: String?): String {
            // Without AuthPayCore's context no resource can be read, so msg, or an empty string,
            // is returned as is.
            val context = AuthPayCore.context ?: return msg ?: ""
            // Example: USER_CANCELED gives the err_user_cancel text whatever msg says; any other
            // code, such as a backend ret_code passed on by deliverAndConsume, returns msg itself,
            // or err_service_unknown when msg is null or empty.
            val resId = when (code) {
                BillingClient.BillingResponseCode.USER_CANCELED -> R.string.err_user_cancel
                BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> R.string.err_service_unavailable
                BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> R.string.err_billing_unavailable
                BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> R.string.err_item_unavailable_
                BillingClient.BillingResponseCode.DEVELOPER_ERROR -> R.string.err_developer_error
                BillingClient.BillingResponseCode.ERROR -> R.string.err_pay
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> R.string.err_already_owned
                BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> R.string.err_item_not_owned
                BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> R.string.err_service_disconnected
                BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> R.string.err_service_timeout
                BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> R.string.err_not_supported
                else -> if (msg.isNullOrEmpty()) R.string.err_service_unknown else return msg
            }
            return context.getString(resId)
        }
    }

    private var payUIProcessListener: PayProcessListener? = null

    fun setPayUIProcessListener(listener: PayProcessListener?) {
        payUIProcessListener = listener
    }

    fun tryPayOrSub(activity: Activity, params: GooglePayParams) {
        // This may run at once when the client is already connected, or later when the shared
        // connection attempt ends.
        GooglePayBilling.connect(activity) { setup ->
            if (setup.responseCode != BillingClient.BillingResponseCode.OK) {
                onError(setup.responseCode, setup.debugMessage)
                return@connect
            }
            // Asks for exactly one product, so only the first entry of the answer is used.
            val product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(params.productId).setProductType(params.productType).build()
            GooglePayBilling.client(activity).queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()
            ) { billingResult, detailsList ->
                val details = detailsList.firstOrNull()
                // A non-OK answer is reported with its own code even when a product came back.
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK || details == null) {
                    // An OK answer without the product means Play does not sell it.
                    onError(
                        if (details == null && billingResult.responseCode == BillingClient.BillingResponseCode.OK)
                            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE else billingResult.responseCode,
                        billingResult.debugMessage
                    )
                    return@queryProductDetailsAsync
                }
                val detailsParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details)
                // A subscription is bought through one of its offers.
                details.subscriptionOfferDetails?.getOrNull(params.offerIndex)?.let {
                    // An offerIndex past the end, or a product with no offers, sets no token.
                    detailsParams.setOfferToken(it.offerToken)
                }
                // A successful launch reports nothing here; the outcome arrives in
                // onPurchasesUpdated.
                val launchResult = GooglePayBilling.client(activity).launchBillingFlow(
                    activity,
                    BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(detailsParams.build())).build()
                )
                if (launchResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    onError(launchResult.responseCode, launchResult.debugMessage)
                }
            }
        }
    }

    /**
     * The billing flow's answer. Purchases still pending are left for processPendingPurchases.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // A cancelled or failed flow, for example USER_CANCELED, goes straight to the listener.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            onError(billingResult.responseCode, billingResult.debugMessage)
            return
        }
        // Without a context the purchases stay unconsumed here.
        val context = AuthPayCore.context ?: return
        // Each PURCHASED item runs its own backend delivery and consume and reports to the
        // listener on its own.
        purchases?.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }?.forEach { purchase ->
            GooglePayBilling.deliverAndConsume(context, purchase) { code, msg ->
                if (code == BillingClient.BillingResponseCode.OK) payUIProcessListener?.onSuccess()
                else onError(code, msg)
            }
        }
    }

    /**
     * The listener gets the raw code and debug message, which getPayErrorMsg can turn into text.
     */
    private fun onError(errCode: Int, msg: String?) {
        payUIProcessListener?.onError(errCode, msg)
    }
}
