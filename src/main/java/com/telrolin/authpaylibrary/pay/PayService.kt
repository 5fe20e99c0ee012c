package com.telrolin.authpaylibrary.pay

import com.telrolin.authpaylibrary.bean.ShopData
import com.telrolin.authpaylibrary.network.HttpResult
import io.reactivex.Single
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Headers
import retrofit2.http.POST

/**
 * 支付相关 API。
 */
interface PayService {

    /**
     * Sent with no body; the user header tells the backend whose shop list it is.
     */
    @Headers("Domain:API")
    @POST("snake/pay/shop_list")
    fun getShopList(): Single<HttpResult<ShopData>>

    /**
     * 通知后端发货
     */
    @Headers("Domain:API")
    @FormUrlEncoded
    @POST("snake/pay/google_notify")
    fun googleNotify(
        @Field("product_id") productId: String,
        @Field("purchase_token") purchaseToken: String,
        @Field("order_id") orderId: String
    ): Single<HttpResult<Any>>
}
