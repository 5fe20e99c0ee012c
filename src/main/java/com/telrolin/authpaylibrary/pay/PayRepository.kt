package com.telrolin.authpaylibrary.pay

import com.telrolin.authpaylibrary.bean.ShopData
import com.telrolin.authpaylibrary.network.ApiException
import com.telrolin.authpaylibrary.network.HttpResult
import com.telrolin.authpaylibrary.network.ServiceFactory
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * 支付 Repository：业务异常在这里转成 ApiException。
 */
object PayRepository {

    private val api: PayService = ServiceFactory.get(PayService::class.java)

    /**
     * A success without data gives an empty ShopData, so observers never get null.
     */
    fun getShopList(): Single<ShopData> =
        api.getShopList()
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .map { it.checkSuccess().data ?: ShopData() }

    fun googleNotify(productId: String, purchaseToken: String, orderId: String): Single<HttpResult<Any>> =
        api.googleNotify(productId, purchaseToken, orderId)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .map { it.checkSuccess() }

    /** 业务失败时抛出 ApiException，成功则原样返回结果。 */
    private fun <T> HttpResult<T>.checkSuccess(): HttpResult<T> {
        if (!isSuccessful) {
            throw ApiException(ret_code, ret_msg ?: "")
        }
        return this
    }
}
