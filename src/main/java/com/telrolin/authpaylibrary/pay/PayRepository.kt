/*
 * Wraps PayService calls so each runs on the IO scheduler, delivers on the main thread and passes
 * its answer through UserRepository's checkSuccess before a subscriber sees it.
 */
package com.telrolin.authpaylibrary.pay

import com.telrolin.authpaylibrary.bean.ShopData
import com.telrolin.authpaylibrary.login.UserRepository
import com.telrolin.authpaylibrary.network.HttpResult
import com.telrolin.authpaylibrary.network.ServiceFactory
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * 支付 Repository：业务异常由 UserRepository 的 checkSuccess 转成 ApiException。
 */
object PayRepository {

    /**
     * Made once, when the object is first used; ServiceFactory routes its calls by their Domain
     * header.
     */
    private val api: PayService = ServiceFactory.get(PayService::class.java)

    /**
     * A success without data gives an empty ShopData, so observers never get null.
     */
    fun getShopList(): Single<ShopData> =
        api.getShopList()
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .map { UserRepository.run { it.checkSuccess() }.data ?: ShopData() }

    /**
     * The map comes after observeOn, so the check runs on the main thread and a failure reaches
     * the subscriber's error callback.
     */
    fun googleNotify(productId: String, purchaseToken: String, orderId: String): Single<HttpResult<Any>> =
        api.googleNotify(productId, purchaseToken, orderId)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .map { UserRepository.run { it.checkSuccess() } }
}
