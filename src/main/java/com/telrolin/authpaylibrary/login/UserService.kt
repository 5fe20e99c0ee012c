/*
 * Declares the Retrofit endpoints behind UserRepository. Each one is a form-encoded POST whose
 * response is parsed into an HttpResult and emitted once as a Single. Every method adds a Domain
 * header that names a server group: API for account calls, BI for event_trace, and NONE for
 * scanResult, which takes its whole address from the @Url argument.
 */
package com.telrolin.authpaylibrary.login

import com.telrolin.authpaylibrary.bean.BindUrlEntity
import com.telrolin.authpaylibrary.network.HttpResult
import io.reactivex.Single
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * 用户相关 API。
 */
interface UserService {

    /**
     * Shared by Google, Facebook and guest sign-in; the type field tells them apart and token
     * carries the credential.
     */
    @Headers("Domain:API")
    @FormUrlEncoded
    @POST("snake/login/third_party")
    fun loginThirdParty(@Field("token") idToken: String, @Field("type") type: Int): Single<HttpResult<String>>

    @Headers("Domain:API")
    @FormUrlEncoded
    @POST("snake/email/sign") // 邮箱登录
    fun loginEmail(@Field("email") email: String, @Field("code") code: String): Single<HttpResult<String>>

    @Headers("Domain:API")
    @FormUrlEncoded
    @POST("snake/email/send_code") // 发送验证码
    fun sendEmailCode(@Field("email") email: String,@Field("type")type:Int): Single<HttpResult<Any>>

    @Headers("Domain:API")
    @FormUrlEncoded
    @POST("snake/email/bind") // 绑定邮箱
    fun emailBind(@Field("email") email: String, @Field("code") code: String): Single<HttpResult<Any>>

    /**
     * Uses the same token and type fields as loginThirdParty, but binds the account instead of
     * signing in.
     */
    @Headers("Domain:API")
    @FormUrlEncoded
    @POST("snake/login/bind_third_party") // 绑定第三方账号
    fun bindThirdParty(@Field("token") idToken: String, @Field("type") type: Int): Single<HttpResult<Any>>

    @Headers("Domain:API")
    @FormUrlEncoded
    @POST("snake/auth/url")
    fun bindUrl(@Field("type") type: String): Single<HttpResult<BindUrlEntity>>

    @Headers("Domain:API")
    @FormUrlEncoded
    @POST("snake/auth/unbind")
    fun unBind(@Field("type") type: String): Single<HttpResult<Any>>

    /**
     * The token to refresh is sent under the form field named data.
     */
    @Headers("Domain:API")
    @FormUrlEncoded
    @POST("snake/login/refresh_accesstoken")
    fun refreshToken(@Field("data") data: String): Single<HttpResult<String>>


    @Headers("Domain:BI")
    @FormUrlEncoded
    @POST("api/v1/data")
    fun event_trace(@Field("data") data: String): Single<HttpResult<Any>>

    @Headers("Domain:API")
    @FormUrlEncoded
    @POST("snake/gg/recaptcha_verify")
    fun recaptchaVerify(@Field("action") action:String, @Field("token") token:String): Single<HttpResult<Any>>


    @FormUrlEncoded
    @Headers("Domain:NONE")
    @POST
    fun scanResult(@Url apiUrl:String,@Field("lang") lang: String,@Field("extra") extra: String):Single<HttpResult<Any>>

}
