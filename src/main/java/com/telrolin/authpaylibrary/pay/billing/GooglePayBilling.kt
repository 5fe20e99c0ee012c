package com.telrolin.authpaylibrary.pay.billing

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams
import com.telrolin.authpaylibrary.AuthPayCore
import com.telrolin.authpaylibrary.network.ApiException
import com.telrolin.authpaylibrary.pay.PayRepository
import io.reactivex.disposables.CompositeDisposable

/**
 * Holds the one Play Billing client. Purchases it reports go to GooglePayProcess; a purchase is
 * delivered by the backend before it is consumed.
 */
object GooglePayBilling {

    private var billingClient: BillingClient? = null

    /**
     * Callers waiting for the connection under way; each gets the setup result once.
     */
    private val waiting = mutableListOf<(BillingResult) -> Unit>()

    private val compositeDisposable = CompositeDisposable()

    fun client(context: Context): BillingClient =
        billingClient ?: BillingClient.newBuilder(context.applicationContext)
            .setListener(GooglePayProcess.getInstance())
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build().also { billingClient = it }

    /**
     * Runs onReady at once when connected, else after the (shared) connection attempt; a failed
     * or lost connection hands on its result, which is not OK.
     */
    fun connect(context: Context, onReady: (BillingResult) -> Unit) {
        val client = client(context)
        if (client.isReady) {
            onReady(result(BillingClient.BillingResponseCode.OK, ""))
            return
        }
        waiting.add(onReady)
        if (waiting.size > 1) return
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                finishWaiting(billingResult)
            }

            override fun onBillingServiceDisconnected() {
                finishWaiting(result(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "disconnected"))
            }
        })
    }

    private fun finishWaiting(billingResult: BillingResult) {
        val callers = waiting.toList()
        waiting.clear()
        callers.forEach { it(billingResult) }
    }

    private fun result(code: Int, msg: String): BillingResult =
        BillingResult.newBuilder().setResponseCode(code).setDebugMessage(msg).build()

    /**
     * 處理挂起交易: purchases paid but not yet consumed are delivered and consumed.
     */
    fun processPendingPurchases() {
        val context = AuthPayCore.context ?: return
        connect(context) { setup ->
            if (setup.responseCode != BillingClient.BillingResponseCode.OK) return@connect
            client(context).queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
            ) { billingResult, purchases ->
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) return@queryPurchasesAsync
                purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                    .forEach { deliverAndConsume(context, it) { _, _ -> } }
            }
        }
    }

    /**
     * The backend delivers the purchase (snake/pay/google_notify), then it is consumed. onDone
     * gets BillingResponseCode.OK, or the failing step's code and message.
     */
    fun deliverAndConsume(context: Context, purchase: Purchase, onDone: (Int, String?) -> Unit) {
        compositeDisposable.add(PayRepository.googleNotify(
            purchase.products.firstOrNull() ?: "", purchase.purchaseToken, purchase.orderId ?: ""
        ).subscribe({
            connect(context) { setup ->
                if (setup.responseCode != BillingClient.BillingResponseCode.OK) {
                    onDone(setup.responseCode, setup.debugMessage)
                    return@connect
                }
                client(context).consumeAsync(
                    ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                ) { consumeResult, _ ->
                    onDone(consumeResult.responseCode, consumeResult.debugMessage)
                }
            }
        }, { error ->
            if (error is ApiException) onDone(error.code, error.msg)
            else onDone(BillingClient.BillingResponseCode.ERROR, error.message)
        }))
    }
}
