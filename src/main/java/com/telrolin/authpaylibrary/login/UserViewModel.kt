/*
 * Runs the SDK's account calls (logins, email codes, binding, token refresh, event upload,
 * recaptcha check, scan result) and hands their outcomes to observers. Each method builds a
 * UserRepository stream, subscribes to it, and adds the subscription to the composite disposable
 * from BaseViewModel. Results come back through the MutableLiveData fields via postValue, which
 * may be called from any thread. Failures go to apiErrMsg, to a toast, or to a fallback value,
 * depending on the method. If getCompositeDisposable() returns null, the ?.run block is skipped,
 * so no request is made and no LiveData changes.
 */
package com.telrolin.authpaylibrary.login

import android.content.Context
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.telrolin.authpaylibrary.AuthPayCallBack
import com.telrolin.authpaylibrary.AuthPayCore
import com.telrolin.authpaylibrary.bean.BindUrlEntity
import com.telrolin.authpaylibrary.bean.EventLoginFail
import com.telrolin.authpaylibrary.bean.LoginResult
import com.telrolin.authpaylibrary.network.CheckErrorCodeUtils
import com.telrolin.authpaylibrary.network.NetworkHeaderManager
import com.telrolin.authpaylibrary.network.NoticeMsgPayload
import com.telrolin.authpaylibrary.network.UnityNoticeMessageEntity
import com.telrolin.authpaylibrary.statistics.events
import com.telrolin.authpaylibrary.utils.ToastUtils
import com.google.gson.Gson

class UserViewModel : BaseViewModel() {
    //登录成功返回
    var loginSuccessResult = MutableLiveData<LoginResult>()

    //邮箱验证码发送结果
    var emailCodeSendResult = MutableLiveData<Boolean>()

    //绑定或解绑 返回URL信息
    var bindUrlEntityResult = MutableLiveData<BindUrlEntity>()

    /**
     * Gets the refreshed token string on success, or an empty string on any failure, so observers
     * test for empty rather than waiting for an error.
     */
    var refreshResult = MutableLiveData<String>()

    //绑定邮箱或google 结果
    var bindResult = MutableLiveData<Boolean>()

    /**
     * Gets the scan response's data field serialized to JSON; nothing is posted when that field is
     * null.
     */
    var scanResult = MutableLiveData<String>()

    /**
     * google登录成功
     *
     */
    fun googleLogin(idToken: String) {
        // On success, the response's toString() is wrapped in a LoginResult tagged "google". On
        // failure, a loginFail trace event is sent first, and then the same error text goes to
        // apiErrMsg.
        getCompositeDisposable()?.run {
            this.add(UserRepository.loginGoogle(idToken).subscribe({ data ->
                loginSuccessResult.postValue(
                    LoginResult("google", data.toString())
                )
            }, { error ->
                AuthPayCore.instance
                    .eventTraceData(events.loginFail, EventLoginFail().also {
                        it.login_type = "google"
                        it.error_msg = CheckErrorCodeUtils.getError(error)
                    })
                apiErrMsg.postValue(CheckErrorCodeUtils.getError(error))
            })
            )
        }
    }

    /**
     * facebook登录成功
     *
     */
    fun facebookLogin(idToken: String) {
        getCompositeDisposable()?.run {
            this.add(UserRepository.loginFaceBook(idToken).subscribe({ data ->
                loginSuccessResult.postValue(
                    LoginResult("facebook", data.toString())
                )
            }, {
                // Unlike the google, guest and email logins, a facebook failure sends no loginFail
                // trace event; it only posts to apiErrMsg.
                apiErrMsg.postValue(CheckErrorCodeUtils.getError(it))
            })
            )
        }
    }


    /**
     * 游客登录：设备 id 作为 token
     */
    fun guestLogin(context: Context) {
        getCompositeDisposable()?.run {
            // The device id from NetworkHeaderManager serves as the guest credential, so repeated
            // calls on one device send the same value.
            this.add(UserRepository.loginGuest(NetworkHeaderManager.getDId(context)).subscribe({ data ->
                loginSuccessResult.postValue(LoginResult("guest", data.toString()))
            }, { error ->
                AuthPayCore.instance
                    .eventTraceData(events.loginFail, EventLoginFail().also {
                        it.login_type = "guest"
                        it.error_msg = CheckErrorCodeUtils.getError(error)
                    })
                apiErrMsg.postValue(CheckErrorCodeUtils.getError(error))
            })
            )
        }
    }

    fun emailLogin(email: String, code: String) {
        getCompositeDisposable()?.run {
            // Success and failure handling match googleLogin, with the LoginResult and trace event
            // tagged "email".
            this.add(UserRepository.loginEmail(email, code).subscribe({ data ->
                loginSuccessResult.postValue(LoginResult("email", data.toString()))
            }, { error ->
                AuthPayCore.instance
                    .eventTraceData(events.loginFail, EventLoginFail().also {
                        it.login_type = "email"
                        it.error_msg = CheckErrorCodeUtils.getError(error)
                    })
                apiErrMsg.postValue(CheckErrorCodeUtils.getError(error))
            })
            )
        }
    }

    /**
     * type is Const.codeLogin or Const.codeBind, the purpose the code is mailed for.
     */
    fun emailCode(email: String, type: Int) {
        getCompositeDisposable()?.run {
            this.add(UserRepository.sendEmailCode(email, type)
                .subscribe({
                    // On success, the server's ret_msg is toasted before true is posted. On
                    // failure, false is posted and the error text is toasted, so
                    // emailCodeSendResult gets a value either way.
                    ToastUtils.showToast(it.ret_msg);
                    emailCodeSendResult.postValue(true)
                }, {
                    emailCodeSendResult.postValue(false)
                    ToastUtils.showToast(CheckErrorCodeUtils.getError(it))
                })
            )
        }
    }

    /**
     * 邮箱绑定：成功 bindResult 为 true，失败走 apiErrMsg
     */
    fun emailBind(email: String, code: String) {
        getCompositeDisposable()?.run {
            // Only success sets bindResult (true); a failure leaves it untouched and reports
            // through apiErrMsg instead.
            this.add(UserRepository.bindEmail(email, code).subscribe({
                bindResult.postValue(true)
            }, {
                apiErrMsg.postValue(CheckErrorCodeUtils.getError(it))
            }))
        }
    }

    fun googleBind(idToken: String) {
        getCompositeDisposable()?.run {
            this.add(UserRepository.bindGoogle(idToken).subscribe({
                bindResult.postValue(true)
            }, {
                apiErrMsg.postValue(CheckErrorCodeUtils.getError(it))
            }))
        }
    }

    /**
     * 解绑或绑定 拿到URL返回
     */
    fun bindUrl(type: String) {
        getCompositeDisposable()?.run {
            this.add(UserRepository.bindUrl(type)
                .subscribe({
                    // The requested type is stamped onto the response before posting, so the
                    // observer can tell which bind or unbind flow the URL belongs to.
                    it.type = type//表示当前是解绑/绑定 流程
                    bindUrlEntityResult.postValue(it)
                }, {
                    ToastUtils.showToast(CheckErrorCodeUtils.getError(it))
                })
            )
        }
    }

    fun unBind(type: String) {
        getCompositeDisposable()?.run {
            // Both outcomes are reported only as toasts; no LiveData field changes.
            this.add(UserRepository.unBind(type).subscribe({
                ToastUtils.showToast(it.ret_msg)
            }, {
                ToastUtils.showToast(CheckErrorCodeUtils.getError(it))
            }))
        }
    }

    fun refreshToken(token:String) {
        getCompositeDisposable()?.run {
            this.add(UserRepository.refreshToken(token)
                .subscribe({
                    refreshResult.postValue(it)
                }, {
                    refreshResult.postValue("")
                })
            )
        }
    }

    fun event_trace(data: String) {
        Log.d("TTTT", "event_trace:$data")
        // Both the result and any error are ignored, so trace uploads fail silently.
        getCompositeDisposable()?.run {
            this.add(UserRepository.event_trace(data).subscribe({

            }, {

            }))
        }
    }

    fun recaptchaVerify(action: String, token: String, callBack: AuthPayCallBack?) {
        getCompositeDisposable()?.run {
            // Success does nothing. On error, if a callback was given, it receives a JSON "notify"
            // message whose payload carries type "game", action "humanverify" and value
            // "sdkerror".
            this.add(UserRepository.recaptchaVerify(action, token).subscribe({
            }, {
                callBack?.let { callBack ->
                    val gson = Gson()
                    callBack.onSendMessage(
                        gson.toJson(
                            UnityNoticeMessageEntity().apply {
                                type = "notify"
                                payload = NoticeMsgPayload().apply {
                                    this.type = "game"
                                    this.action = "humanverify"
                                    this.value = "sdkerror"
                                }
                            }) ?: gson.toJson(Any())
                    )
                }
            }))
        }
    }

    fun scanResult(url: String, lang: String, extra: String) {
        getCompositeDisposable()?.run {
            this.add(UserRepository.scanResult(url, lang, extra).subscribe({
                ToastUtils.showToast(it.ret_msg)
                // The ret_msg toast always shows; a null data field skips the post.
                it.data?.let { data ->
                    val gson = Gson()
                    scanResult.postValue(gson.toJson(data) ?: gson.toJson(Any()))
                }
            }, {
                ToastUtils.showToast(CheckErrorCodeUtils.getError(it))
            }))
        }
    }


    class ViewModelFactory() : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Returns a new UserViewModel whatever modelClass is requested; the cast is unchecked.
            return UserViewModel() as T
        }
    }


    fun exit() {
        // After onCleared, clear() disposes every pending subscription, so no later callbacks
        // post. The container itself stays usable, so the methods above can still add new calls
        // afterwards.
        super.onCleared()
        getCompositeDisposable()?.run {
            clear();
        }
    }
}
