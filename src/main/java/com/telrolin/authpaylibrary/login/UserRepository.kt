/*
 * Wraps each UserService call in a Single that runs the request on the RxJava io scheduler,
 * switches to the Android main thread, and then turns the HttpResult envelope into either a value
 * or an error. Calls whose callers need the payload go through unwrap, which returns data. Calls
 * that only signal success go through checkSuccess, which hands back the whole HttpResult. A
 * result that is not isSuccessful becomes an ApiException carrying ret_code and ret_msg, so
 * subscribers see business failures in onError just like transport failures.
 */
package com.telrolin.authpaylibrary.login

import com.telrolin.authpaylibrary.bean.BindUrlEntity
import com.telrolin.authpaylibrary.network.ApiException
import com.telrolin.authpaylibrary.network.HttpResult
import com.telrolin.authpaylibrary.network.ServiceFactory
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * 用户 Repository：将所有接口的"业务异常提取"收敛到一处。
 */
object UserRepository {

    /**
     * Created once, when the object is first used, and shared by every method below.
     */
    private val api: UserService = ServiceFactory.get(UserService::class.java)

    /**
     * The map step sits after observeOn, so unwrap runs, and any ApiException is raised, on the
     * main thread; Google sign-in sends type 2.
     */
    fun loginGoogle(idToken: String): Single<String> =
        api.loginThirdParty(idToken, type = 2)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .map { it.unwrap() }

    /**
     * Same chain as loginGoogle, sent with type 4.
     */
    fun loginFaceBook(idToken: String): Single<String> =
        api.loginThirdParty(idToken, type = 4)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .map { it.unwrap() }

    /**
     * Guest sign-in: the device id is the token, and type 1 picks it on the third_party endpoint.
     */
    fun loginGuest(deviceId: String): Single<String> =
        api.loginThirdParty(deviceId, type = 1)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .map { it.unwrap() }

    /**
     * Email code sign-in; the Single emits the data string from a successful result.
     */
    fun loginEmail(email: String, code: String): Single<String> =
        api.loginEmail(email, code)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .map { it.unwrap() }

    /**
     * The type argument is passed unchanged into the send_code form field.
     */
    fun sendEmailCode(email: String, type: Int): Single<HttpResult<Any>> =
        api.sendEmailCode(email, type = type)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .map { it.checkSuccess() }

    fun bindEmail(email: String, code: String): Single<HttpResult<Any>> =
        api.emailBind(email, code)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .map { it.checkSuccess() }

    /**
     * Type 2 binds a Google account, as on the sign-in endpoint.
     */
    fun bindGoogle(idToken: String): Single<HttpResult<Any>> =
        api.bindThirdParty(idToken, type = 2)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .map { it.checkSuccess() }

    /**
     * Emits BindUrlEntity from data; when data is absent, unwrap builds an instance through its
     * no-arg constructor.
     */
    fun bindUrl(type: String): Single<BindUrlEntity> =
        api.bindUrl(type)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .map { it.unwrap() }

    fun unBind(type: String): Single<HttpResult<Any>> =
        api.unBind(type)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .map { it.checkSuccess() }

    fun refreshToken(token: String): Single<String> =
        api.refreshToken(token)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .map { it.unwrap() }

    /**
     * Goes to the BI domain endpoint rather than the API one used by the other calls.
     */
    fun event_trace(data: String): Single<Any> =
        api.event_trace(data)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .map { it.unwrap() }

    fun recaptchaVerify(action: String,token :String): Single<Any> =
        api.recaptchaVerify(action,token)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .map { it.unwrap() }

    /**
     * url is used as the full request address, while lang and extra go as form fields.
     */
    fun scanResult(url:String, lang: String, extra: String): Single<HttpResult<Any>> =
        api.scanResult(url,lang,extra)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .map { it.checkSuccess() }

    /** 业务失败时抛出 ApiException，成功则原样返回结果。 */
    internal fun <T> HttpResult<T>.checkSuccess(): HttpResult<T> {
        if (!isSuccessful) {
            // A null ret_msg becomes an empty message, so ApiException is always given a non-null
            // string.
            throw ApiException(ret_code, ret_msg ?: "")
        }
        return this
    }

    /**
     * 业务失败时抛出 ApiException；成功则返回 data，
     * data 为空或类型不符时通过无参构造器反射创建一个默认实例。
     */
    @Suppress("UNCHECKED_CAST")
    private inline fun <reified T : Any> HttpResult<T>.unwrap(): T {
        if (!isSuccessful) {
            throw ApiException(ret_code, ret_msg ?: "")
        }
        val value = data
        // Because T is reified, the is T test checks the real runtime class, so data of another
        // type falls through to the fallback below.
        if (value != null && value is T) {
            return value
        }
        // Fallback path: looks up the declared no-arg constructor, opens it even if it is private,
        // and builds a fresh instance; for Any this is a plain Object.
        return runCatching {
            T::class.java.getDeclaredConstructor().let { constructor ->
                constructor.isAccessible = true
                constructor.newInstance()
            }
        }.getOrNull() as T
    }

}
