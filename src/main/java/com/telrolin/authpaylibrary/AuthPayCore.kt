/*
 * Connects a host game to login, payment, wallet web view, account binding, QR scanning, event
 * tracing and attribution services through one lazily created singleton. The host calls init from
 * a FragmentActivity first: it stores the activity and application context, creates the Facebook
 * callback manager and reCAPTCHA helper, obtains UserViewModel and observes its LiveData, and
 * registers the Google sign-in launcher. Afterwards the host sends JSON strings to
 * processUnityMessage, which switches on the "type" field on the UI thread and calls startLogin,
 * startPay, showWallet, the event-trace methods and others. Results go back to the host as strings
 * through callBack.onSendMessage. lang, guestLoginData, deepLinkData and preLastScanParam are
 * shared between calls, and onDestroy clears the activity so later calls that check it return
 * early.
 */
package com.telrolin.authpaylibrary

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.telrolin.authpaylibrary.auth.RecaptchaHelper
import com.telrolin.authpaylibrary.auth.ThirdAuthManager
import com.telrolin.authpaylibrary.bean.EventLoginSuccess
import com.telrolin.authpaylibrary.bean.EventOpenApp
import com.telrolin.authpaylibrary.bean.PageActionEntity
import com.telrolin.authpaylibrary.bean.SystemInfo
import com.telrolin.authpaylibrary.login.LoginDialog
import com.telrolin.authpaylibrary.login.UserViewModel
import com.telrolin.authpaylibrary.network.DomainProvider
import com.telrolin.authpaylibrary.network.EventTraceHead
import com.telrolin.authpaylibrary.network.NetworkHeaderManager
import com.telrolin.authpaylibrary.network.NoticeMsgPayload
import com.telrolin.authpaylibrary.network.UnityMessageEntity
import com.telrolin.authpaylibrary.network.UnityNoticeMessageEntity
import com.telrolin.authpaylibrary.pay.PayFragment
import com.telrolin.authpaylibrary.pay.billing.GooglePayBilling
import com.telrolin.authpaylibrary.scan.ScanManager
import com.telrolin.authpaylibrary.statistics.Statistics
import com.telrolin.authpaylibrary.statistics.events
import com.telrolin.authpaylibrary.utils.JsonUtils
import com.telrolin.authpaylibrary.utils.ToastUtils
import com.telrolin.authpaylibrary.wallet.WebDialog
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.ApiException
import com.google.gson.Gson
import com.google.zxing.integration.android.IntentIntegrator
import com.hjq.toast.Toaster
import com.lorbevel.base.common.utils.SPUtils
import com.singular.sdk.Singular
import com.singular.sdk.SingularConfig
import org.json.JSONException
import org.json.JSONObject

/**
 * Passed as the AppsFlyer conversion listener in initAf, so its attribution callbacks at the end
 * of the class overwrite deepLinkData.
 */
class AuthPayCore private constructor() : AppsFlyerConversionListener {
    /**
     * Created in init. loginWithFacebook registers its callback here, and results reach that
     * callback only when the host forwards activity results to onActivityResult.
     */
    private var callbackManager: CallbackManager? = null

    companion object {
        /**
         * Application context stored by init. logout and the observers dereference it with !!, so
         * they need init to have run first.
         */
        var context: Context? = null

        /**
         * Filled from the "init" message and used by getWebUrl when a wallet message carries no
         * domain of its own.
         */
        var walletDomain = ""

        /**
         * The SYNCHRONIZED lazy mode gives one instance even if several threads touch instance
         * first at the same time.
         */
        val instance: AuthPayCore by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            AuthPayCore()
        }

        fun setApiUrl(url: String) {
            DomainProvider.setApiUrl(url)
        }

        fun logout() {
            // An empty auth string is what checkAndRefreshToken reads as "not logged in", so the
            // next startLogin shows the login dialog instead of refreshing.
            UserController.saveUserAuthData(context!!, "")
        }

        fun setBiUrl(url: String) {
            DomainProvider.setBiUrl(url)
        }

        /**
         * A non-empty remoteUrl always wins whatever the key. Otherwise key "wallet" gives
         * walletDomain and any other key gives "". For example, (wallet, null) gives the stored
         * walletDomain and (shop, "") gives "".
         */
        fun getWebUrl(key: String, remoteUrl: String?): String {
            return if (remoteUrl.isNullOrEmpty()) {
                if (key == "wallet") walletDomain else ""
            } else remoteUrl
        }
    }

    /**
     * Assigned in init after fragmentActivity is set. processUnityMessage runs only while an
     * activity exists, so a "recaptcha" message reaches this helper after init.
     */
    private lateinit var recaptchaHelper: RecaptchaHelper

    var loginDialog: LoginDialog? = null
    /**
     * Must be set through updateRootView before startPay, because startPay returns without doing
     * anything while this is null.
     */
    var rootView: ViewGroup? = null

    var webDialog: WebDialog? = null

    var payFragmentContainer: FrameLayout? = null

    var payFragment: PayFragment? = null

    var launcher: ActivityResultLauncher<Intent>? = null
    var userViewModel: UserViewModel? = null

    /**
     * Remembered so that a failed token refresh can reopen the login dialog with the same guest
     * data.
     */
    var guestLoginData: String? = null

    /**
     * Default language. Any incoming message whose payload has a non-empty lang replaces it, and
     * the value is passed to the login dialog, pay fragment and scan requests.
     */
    var lang = "zh-TW"

    var fragmentActivity: FragmentActivity? = null

    var callBack: AuthPayCallBack? = null

    /**
     * JSON object text returned to the host on a deeplink get_parameters message.
     * setDeepLinkFromIntent and the AppsFlyer callbacks both overwrite it, so the last writer
     * wins.
     */
    var deepLinkData: String = "{}"

    var thirdAuthManager: ThirdAuthManager? = null

    /**
     * Extra data from the last scan_qr_code message, kept until the scanner result comes back
     * through onActivityResult.
     */
    var preLastScanParam: String = ""

    /**
     * Set to true by the "logout" message; nothing in this class sets it back to false.
     */
    var isLoginOutFromGame = false

    fun setDeepLinkFromIntent(intent: Intent?) {
        intent?.data?.let { uri ->
            val deepLinkData = mutableMapOf<String, String>().apply {
                put("url", uri.toString())
                uri.scheme?.let { put("scheme", it) }
                uri.host?.let { put("host", it) }
                uri.path?.let { put("path", it) }

                uri.queryParameterNames?.forEach { param ->
                    put(param, uri.getQueryParameter(param) ?: "")
                }
            }
            this.deepLinkData = JSONObject(deepLinkData).toString()
        }
    }


    private fun initializeRecaptchaClient() {


    }

    /**
     * Call this from the activity's onCreate. registerForActivityResult below must run before the
     * activity reaches STARTED, or AndroidX throws IllegalStateException.
     */
    fun init(activity: FragmentActivity, callBack: AuthPayCallBack, googleClientId: String) {
        this.fragmentActivity = activity
        Statistics.init(activity.applicationContext)
        // 创建 CallbackManager
        callbackManager = CallbackManager.Factory.create()


        initializeRecaptchaClient()
        this.callBack = callBack
        // The helper is built on the application context, so it does not hold the activity that
        // init received.
        recaptchaHelper = RecaptchaHelper(activity.applicationContext).apply {
            initializeRecaptchaClient(activity.application)
        }
        context = activity.applicationContext
        Toaster.init(activity.application)

        GooglePayBilling.processPendingPurchases() // 處理挂起交易
        // 初始化广告标识符获取
        NetworkHeaderManager.updateHeadersDid(
            Statistics.getGoogleAdvertisingId(
                activity.applicationContext
            )
        )
        // Scoped to the activity, so the observers below live and stop with that activity's
        // lifecycle.
        userViewModel =
            ViewModelProvider(this.fragmentActivity!!, UserViewModel.ViewModelFactory()).get(
                UserViewModel::class.java
            )
        // An empty refresh result means the stored token is no longer valid. The stored auth is
        // cleared before startLogin runs, so checkAndRefreshToken then returns false and the
        // dialog opens instead of starting another refresh. A non-empty result is stored and
        // passed to the host.
        userViewModel?.refreshResult?.observe(this.fragmentActivity!!) { message ->
            if (message.isEmpty()) {
                UserController.saveUserAuthData(this.fragmentActivity!!, "")
                startLogin(
                    guestLoginData ?: "", lang
                )
            } else {
                UserController.saveUserAuthData(context!!, message)
                this.callBack?.onSendMessage(message)
            }
        }

        // Login succeeded: store the auth data, hand it to the host, close the dialog if it is
        // attached, and record a login-success event tagged with the login source in from.
        userViewModel?.loginSuccessResult?.observe(this.fragmentActivity!!) { loginResult ->
            UserController.saveUserAuthData(context!!, loginResult.data)
            callBack.onSendMessage(loginResult.data)
            loginDialog?.takeIf { it.isAdded }?.let { dialog ->
                dialog.dismissAllowingStateLoss()
            }
            eventTraceData(
                events.getLoginSuccess(), EventLoginSuccess().apply {
                    login_type = loginResult.from
                }
            )
        }

        userViewModel?.scanResult?.observe(this.fragmentActivity!!) { loginResult ->
            callBack.onSendMessage(loginResult)
        }
        // bindUrl answers here. The auth-message branches create thirdAuthManager before they call
        // bindUrl, and an empty url is ignored.
        userViewModel?.bindUrlEntityResult?.observe(this.fragmentActivity!!) { bindUrlEntity ->
            if (bindUrlEntity.url.isNotEmpty()) {
                thirdAuthManager?.telGamerBind(fragmentActivity!!, bindUrlEntity.url)
            }
        }

        Const.setGoogleClientId(googleClientId)

        // Google sign-in results. On RESULT_OK the id token goes to the login dialog, and a
        // missing token is sent as "". An ApiException, a cancel or any other result code calls
        // loginException instead.
        launcher = activity.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            when (result.resultCode) {
                android.app.Activity.RESULT_OK -> {
                    val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
                    try {
                        val account = task.getResult(ApiException::class.java)
                        loginDialog?.startAuth(account.idToken ?: "")
                    } catch (e: ApiException) {
                        loginDialog?.loginException()
                    }

                }

                android.app.Activity.RESULT_CANCELED -> {

                    loginDialog?.loginException()

                }

                else -> {

                    loginDialog?.loginException()


                }
            }
        }


    }

    /**
     * Errors thrown by Singular.init are logged and swallowed, so the "init" message handling goes
     * on to emulator detection.
     */
    private fun initSingularSDK(context: Context) {
        // 配置参数
        val singularConfig = SingularConfig(
            "YOUR_SINGULAR_API_KEY",  // API Key
            "YOUR_SINGULAR_SECRET" // Secret Key
        )

        // 初始化 SDK
        try {
            Singular.init(context.applicationContext, singularConfig)
            Log.d("Singular", "SDK initialized successfully")
        } catch (e: Exception) {
            Log.e("Singular", "SDK initialization failed: ${e.message}")
        }
    }

    /**
     * Starts AppsFlyer with this class as its conversion listener. After that it schedules header
     * and app-start work on the main looper.
     */
    private fun initAf(context: Context, key: String) {
        AppsFlyerLib.getInstance().init(key, this, context)
        AppsFlyerLib.getInstance().start(context)
        // This runs 200 ms after start. It reads the AppsFlyer UID into the headers, starts the
        // advertising id fetch and records the app-begin event.
        Handler(Looper.getMainLooper()).postDelayed({
            val afUID = AppsFlyerLib.getInstance().getAppsFlyerUID(context)
            NetworkHeaderManager.updateHeadersAFId(context, afUID ?: "")
            Statistics.getAdvertisingIdAsync(context)
            // The same events key is used for the preference flag and the event id. On first
            // launch the stored 0 gives is_first true and 1 is saved, so every later launch reads
            // 1 and sends false.
            val isFirst =
                (SPUtils.getInt(
                    context, events.getAppBegin(), 0
                ) == 0)
            if (isFirst) {
                SPUtils.put(context, events.getAppBegin(), 1)
            }
            eventTraceData(events.getAppBegin(), EventOpenApp().apply {
                is_first = isFirst
            })

        }, 200)
    }

    fun updateRootView(root: ViewGroup) {
        this.rootView = root
    }

    /**
     * Picks a branch by action.type. A null type counts as "", and types not listed here are
     * ignored.
     */
    fun actionView(action: PageActionEntity) {
        when {
            action.type.orEmpty() == "external_view" -> {
                // Runs only when a param exists and its url is non-empty.
                action.param?.takeIf { it.url.isNotEmpty() }?.let { actionParam ->

                    // 验证 Activity 有效性
                    if (fragmentActivity == null || fragmentActivity!!.isFinishing) {
                        // This returns from actionView itself, not only from the let block.
                        return
                    }

                    try {
                        val intent = Intent(Intent.ACTION_VIEW).apply {
                            data = Uri.parse(actionParam.url)
                            // 优先尝试指定应用
                            if (actionParam.pack_age.isNotEmpty()) {
                                setPackage(actionParam.pack_age)
                            }
                        }
                        if (fragmentActivity != null) {
                            fragmentActivity!!.startActivity(intent)
                        }

                    } catch (e: Throwable) {
                        // The named app is missing: any app that takes the link opens it.
                        runCatching { fragmentActivity!!.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(actionParam.url))) }
                    }

                }
            }

            // Pages meant to open inside the game are not opened here; the url is passed to the
            // host as a message.
            action.type.orEmpty() == "internal_view" -> {
                action.param?.takeIf { it.url.isNotEmpty() }?.let { actionParam ->
                    callBack?.onSendMessage(actionParam.url)
                }

            }

            // Creates the manager before bindUrl so the bindUrlEntityResult observer has one to
            // call. The action is compared as text: "1" binds, "2" unbinds, and anything else does
            // nothing.
            action.type.orEmpty() == "twitter_auth" -> {
                if (thirdAuthManager == null) {
                    thirdAuthManager = ThirdAuthManager()
                }
                action.param?.let {
                    if (it.action.toString() == "1") {
                        userViewModel?.bindUrl("x")
                    } else if (it.action.toString() == "2") {
                        userViewModel?.unBind("x")
                    }
                }

            }

            // Same bind/unbind rule as twitter_auth, with provider key "telegram".
            action.type.orEmpty() == "telegram_auth" -> {
                if (thirdAuthManager == null) {
                    thirdAuthManager = ThirdAuthManager()
                }
                action.param?.let {
                    if (it.action.toString() == "1") {
                        userViewModel?.bindUrl("telegram")
                    } else if (it.action.toString() == "2") {
                        userViewModel?.unBind("telegram")
                    }
                }

            }

        }
    }

    /**
     * Messages are dropped if no activity is set. Otherwise they are parsed on the UI thread, and
     * any failure, including malformed JSON, is caught and ignored below. For example,
     * {"type":"login","payload":{"lang":"en"}} sets lang to "en" and then calls startLogin with
     * empty guest data.
     */
    fun processUnityMessage(msg: String) {
        fragmentActivity?.runOnUiThread {
            try {
                val unityMessageEntity =
                    Gson().fromJson(msg, UnityMessageEntity::class.java)
                // A message with no type does nothing, not even a language change.
                if (unityMessageEntity?.type.isNullOrEmpty()) return@runOnUiThread
                // The language update runs for every message type before the type is checked.
                if (unityMessageEntity.payload?.lang.isNullOrEmpty().not()) {
                    lang = unityMessageEntity.payload?.lang ?: ""
                }

                when {
                    unityMessageEntity.type == "login" -> {
                        // The API domain is replaced before login, so the login requests use the
                        // new domain.
                        if (unityMessageEntity.payload?.apiDomain.isNullOrEmpty().not()) {
                            setApiUrl(unityMessageEntity.payload?.apiDomain ?: "")
                        }
                        startLogin(unityMessageEntity.payload?.guestLogin ?: "", lang)
                    }

                    unityMessageEntity.type == "logout" -> {
                        isLoginOutFromGame = true
                        logout()

                    }

                    unityMessageEntity.type == "pay" -> {
                        if (unityMessageEntity.payload?.apiDomain.isNullOrEmpty().not()) {
                            setApiUrl(unityMessageEntity.payload?.apiDomain ?: "")

                        }
                        startPay()

                    }

                    // The payload gets a "data" field holding the stored auth, and only that
                    // payload reaches the web page. With no payload, the whole message is passed
                    // on. The URL comes from the payload's walletDomain, or from the stored
                    // walletDomain when the payload has none.
                    unityMessageEntity.type == "wallet" -> {
                        var webInitData = msg
                        val unityMessageJsonObj = JSONObject(msg)

                        if (unityMessageJsonObj.has("payload")) {
                            val payloadJsonObject = unityMessageJsonObj.getJSONObject("payload")
                            payloadJsonObject.put(
                                "data",
                                UserController.getUserAuthData(fragmentActivity!!.applicationContext)
                            )
                            // 仅将带用户数据的 payload 传给网页
                            webInitData = payloadJsonObject.toString()
                        }
                        val url = getWebUrl(
                            unityMessageEntity.type ?: "",
                            unityMessageEntity.payload?.walletDomain
                        )

                        showWallet(url, webInitData)
                    }

                    // Sets up the session. Domains change only when given. The Facebook log flag
                    // is on only when enable_facebook_log is exactly 1. AppsFlyer starts only with
                    // an afKey, while Singular and emulator detection run on every init message.
                    unityMessageEntity.type == "init" -> {
                        if (unityMessageEntity.payload?.apiDomain.isNullOrEmpty().not()) {
                            setApiUrl(unityMessageEntity.payload?.apiDomain ?: "")

                        }
                        if (unityMessageEntity.payload?.enable_facebook_log == 1) {
                            Statistics.setEnableFacebookLog(true)
                        } else {
                            Statistics.setEnableFacebookLog(false)
                        }
                        if (unityMessageEntity.payload?.biDomain.isNullOrEmpty().not()) {
                            setBiUrl(unityMessageEntity.payload?.biDomain ?: "")

                        }
                        if (unityMessageEntity.payload?.walletDomain.isNullOrEmpty().not()) {
                            walletDomain = unityMessageEntity.payload?.walletDomain ?: ""
                        }
                        if (unityMessageEntity.payload?.afKey.isNullOrEmpty().not()) {
                            initAf(
                                fragmentActivity!!.applicationContext, unityMessageEntity.payload?.afKey ?: ""
                            )
                        }
                        initSingularSDK(fragmentActivity!!.applicationContext)
                        initEmulatorDetector()


                    }

                    // Needs a non-empty event_id. event_trace_api sends the event to the backend,
                    // and event_trace_af logs it through Statistics.
                    unityMessageEntity.type == "event_trace_api" || unityMessageEntity.type == "event_trace_af" -> {
                        if (unityMessageEntity.payload?.event_id.isNullOrEmpty()
                                .not() && fragmentActivity != null && fragmentActivity!!.applicationContext != null
                        ) {
                            eventTrace(
                                fragmentActivity!!.applicationContext,
                                msg,
                                unityMessageEntity.type == "event_trace_api"
                            )
                        }
                    }

                    unityMessageEntity.type == "share" -> {
                        val sendIntent = Intent().apply {
                            action = Intent.ACTION_SEND
                            putExtra(
                                Intent.EXTRA_TEXT, unityMessageEntity.payload?.url ?: ""
                            )
                            type = "text/plain"
                        }
                        // The chooser lets the user pick the app that receives the shared
                        // plain-text url.
                        val shareIntent = Intent.createChooser(sendIntent, "Share to")
                        if (fragmentActivity != null) {
                            fragmentActivity!!.startActivity(shareIntent)
                        }

                    }

                    unityMessageEntity.type == "twitter_auth" -> {
                        if (thirdAuthManager == null) {
                            thirdAuthManager = ThirdAuthManager()
                        }
                        unityMessageEntity.payload?.let {
                            if (it.action == "1") {
                                userViewModel?.bindUrl("x")
                            } else if (it.action == "2") {
                                userViewModel?.unBind("x")
                            }
                        }

                    }

                    unityMessageEntity.type == "telegram_auth" -> {
                        if (thirdAuthManager == null) {
                            thirdAuthManager = ThirdAuthManager()
                        }
                        unityMessageEntity.payload?.let {
                            if (it.action == "1") {
                                userViewModel?.bindUrl("telegram")
                            } else if (it.action == "2") {
                                userViewModel?.unBind("telegram")
                            }
                        }


                    }

                    // Only the get_parameters action is answered. The reply is a notify message
                    // whose value is the deepLinkData JSON text, carried as a string.
                    unityMessageEntity.type.orEmpty() == "deeplink" -> {
                        if (unityMessageEntity.payload?.action.orEmpty() == "get_parameters") {
                            callBack?.onSendMessage(
                                Gson().toJson(
                                    UnityNoticeMessageEntity().apply {
                                        type = "notify"
                                        payload = NoticeMsgPayload().apply {
                                            type = "deeplink"
                                            action = "get_parameters"
                                            value = this@AuthPayCore.deepLinkData
                                        }
                                    }) ?: Gson().toJson(Any())
                            )
                        }
                    }

                    // Opens the store listing of this app itself, using the package name read back
                    // from the PackageManager.
                    unityMessageEntity.type.orEmpty() == "appstore" -> {
                        if (fragmentActivity != null) {
                            openGooglePlayStoreForApp(
                                fragmentActivity!!, getAppPackageNameUsingPackageManager(
                                    fragmentActivity!!
                                )
                            )
                        }


                    }

                    unityMessageEntity.type.orEmpty() == "recaptcha" -> {
                        unityMessageEntity.payload?.let {
                            startRecaptchaVerification(it.action, it.extra)
                        }


                    }

                    // The extra is saved before the scanner opens, because the scan result arrives
                    // later through onActivityResult and handleQRCode.
                    unityMessageEntity.type.orEmpty() == "scan_qr_code" -> {

                        preLastScanParam = unityMessageEntity.payload?.extra.orEmpty()
                        if (fragmentActivity != null) {
                            ScanManager.openScan(fragmentActivity!!)
                        }

                    }

                }
            } catch (e: Throwable) {
                // 忽略消息处理中的异常
            }
        }
    }


    /**
     * The score is scaled to a percentage and turned around. For example, a score of 0.25 gives
     * 25, so a risk value of 75 goes into the headers, and a score of 1.0 gives 0.
     */
    fun initEmulatorDetector() {
        // 检测模拟器环境
        val emulatorStatus = EmulatorDetector.getInstance().calculateEmulatorScore(
            fragmentActivity!!.applicationContext
        )
        val emulatorRisk = 100 - (emulatorStatus * 100).toInt()
        NetworkHeaderManager.updateHeaderEmulatorParam(emulatorRisk)
    }

    /**
     * Each call registers a fresh callback on the shared callbackManager. A token is passed on
     * only while the login dialog is added and visible, a cancel is ignored, and an error shows
     * its message as a toast.
     */
    fun loginWithFacebook() {
        val loginManager = LoginManager.getInstance()

        // 注册回调
        loginManager.registerCallback(
            callbackManager,
            object : FacebookCallback<com.facebook.login.LoginResult> {
                override fun onSuccess(loginResult: com.facebook.login.LoginResult) {
                    val accessToken = loginResult.accessToken

                    loginDialog
                        ?.takeIf { it.isAdded && it.isVisible }
                        ?.startFacebookAuth(accessToken.token.orEmpty())

                }

                override fun onCancel() {
                    // 用户取消登录
                }

                override fun onError(error: FacebookException) {
                    // 错误处理
                    ToastUtils.showToast(error.message.orEmpty())
                }
            })


        // 请求权限并发起登录
        fragmentActivity?.let { activity ->
            loginManager.logInWithReadPermissions(
                activity, listOf("public_profile", "email") // 声明权限
            )
        }
    }


    /**
     * Does nothing without an activity. If an auth token is stored, a refresh starts and the
     * method returns; the dialog then appears only if that refresh fails (see the refreshResult
     * observer). Otherwise any old dialog is closed and a new one is shown. callBack and
     * userViewModel must already be set by init.
     */
    fun startLogin(guestLoginData: String, lang: String) {
        if (fragmentActivity == null) {
            return
        }
        guestLoginData.let {
            this.guestLoginData = it
        }
        if (checkAndRefreshToken(fragmentActivity!!.applicationContext)) {
            return
        }
        loginDialog?.takeIf { it.isAdded }?.let { dialog ->
            dialog.dismissAllowingStateLoss()
        }
        loginDialog = LoginDialog(
            fragmentActivity!!,
            callBack!!,
            guestLoginData,
            userViewModel!!,
            lang,
            launcher
        )
        loginDialog?.show(fragmentActivity!!.supportFragmentManager, "javaClass")
    }

    /**
     * Sends an event with the AppsFlyer id, device id and stored auth, but no event data.
     * onDestroy uses it for the exit event.
     */
    fun eventTrace(context: Context, eventId: String) {
        userViewModel?.event_trace(
            Gson().toJson(EventTraceHead().apply {
                afid = NetworkHeaderManager.getAfId(context)
                did = NetworkHeaderManager.getDId(context)
                user = UserController.getUserAuthData(context)
                event_id = eventId
            }) ?: Gson().toJson(Any())
        )
    }

    /**
     * Unlike the overload above, this reads ids from the activity, so it does nothing once
     * onDestroy has cleared the activity.
     */
    fun eventTraceData(eventId: String, data: Any) {
        if (fragmentActivity == null) {
            return
        }
        userViewModel?.event_trace(
            Gson().toJson(EventTraceHead().apply {
                afid = NetworkHeaderManager.getAfId(fragmentActivity!!)
                did = NetworkHeaderManager.getDId(fragmentActivity!!)
                user = UserController.getUserAuthData(fragmentActivity!!)
                event_id = eventId
                event_data = data
            }) ?: Gson().toJson(Any())
        )
    }

    /**
     * Builds a JSON snapshot of the current language, the os value "android", the device id and
     * the stored auth token.
     */
    fun getSystemInfo(context: Context): String {
        return Gson().toJson(
            SystemInfo().apply {
                lang = this@AuthPayCore.lang
                os = "android"
                dv = NetworkHeaderManager.getDId(context)
                token = UserController.getUserAuthData(context)
            }) ?: Gson().toJson(Any())
    }

    /**
     * For the API path, afid, did and user are added to the message payload and the payload is
     * sent. Otherwise the event goes to Statistics, with event_data passed both as an object and
     * through JsonUtils.extractPayload. A message without a payload does nothing. Malformed JSON,
     * or an event_data that is not an object, throws JSONException, which processUnityMessage
     * catches.
     */
    @Throws(JSONException::class)
    fun eventTrace(context: Context, msg: String, toApi: Boolean) {
        if (toApi) {
            val unityMessageJsonObj = JSONObject(msg)
            if (unityMessageJsonObj.has("payload")) {
                val payloadJsonObject = unityMessageJsonObj.getJSONObject("payload")
                payloadJsonObject.put("afid", NetworkHeaderManager.getAfId(context))
                payloadJsonObject.put("did", NetworkHeaderManager.getDId(context))
                payloadJsonObject.put("user", UserController.getUserAuthData(context))
                userViewModel?.event_trace(payloadJsonObject.toString())

            }

        } else {
            val unityMessageJsonObj = JSONObject(msg)
            if (unityMessageJsonObj.has("payload")) {
                val payloadJsonObject = unityMessageJsonObj.getJSONObject("payload")
                if (payloadJsonObject.has("event_id")) {
                    if (payloadJsonObject.has("event_data")) {
                        Statistics.logEvent(
                            context, payloadJsonObject.getString("event_id"),
                            payloadJsonObject.getJSONObject("event_data"),
                            JsonUtils.extractPayload(
                                payloadJsonObject.getJSONObject("event_data").toString()
                            )
                        )
                    } else {
                        Statistics.logEvent(
                            context, payloadJsonObject.getString("event_id"), null, null
                        )
                    }
                }

            }
        }

    }


    /**
     * Returns true when a stored token exists and a refresh has been requested. The refresh result
     * then arrives through the refreshResult observer set up in init.
     */
    fun checkAndRefreshToken(context: Context): Boolean {
        return UserController.getUserAuthData(context).let {
            if (it.isEmpty()) {
                false
            } else {
                userViewModel?.refreshToken(it)
                true
            }
        }
    }

    /**
     * Only one wallet dialog is kept: any attached one is closed before the new one is shown.
     */
    fun showWallet(url: String, webInitData: String) {
        if (fragmentActivity == null) {
            return
        }
        webDialog?.takeIf { it.isAdded }?.let { dialog ->
            dialog.dismissAllowingStateLoss()
        }
        webDialog = WebDialog(url, webInitData)
        webDialog?.show(fragmentActivity!!.supportFragmentManager, "javaClass")

    }

    fun onSendMessage(msg: String) {
        callBack?.onSendMessage(msg)
    }


    /**
     * Reads this app's own package name back through the PackageManager and returns it.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun getAppPackageNameUsingPackageManager(context: Context): String {
        return context.packageManager.getPackageInfo(context.packageName, 0).packageName
    }


    /**
     * The host must forward its activity results here. The ZXing request code gives scan contents,
     * and a cancelled scan gives null, which becomes "" and is ignored. Every result is also
     * passed to the Facebook callback manager.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            val scanResult =
                IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
            val contents = scanResult.contents
            handleQRCode(contents ?: "")
        }
        callbackManager?.onActivityResult(requestCode, resultCode, data)

    }

    /**
     * Sends the scanned text with the current language and the saved scan extra. The reply reaches
     * the host through the scanResult observer.
     */
    fun handleQRCode(qrCodeText: String) {
        if (qrCodeText.isEmpty()) {
            return
        }
        userViewModel?.scanResult(qrCodeText, lang, preLastScanParam)
    }

    /**
     * Needs an activity and a root view, and returns at once when fragment is false. It reuses or
     * creates the container, removes any PayFragment already in it, and then adds a new one built
     * with the current lang.
     */
    fun startPay(fragment: Boolean = true) {

        if (fragmentActivity == null) {
            return
        }

        if (!fragment) return
        if (rootView == null) {
            return
        }
        payFragmentContainer = rootView!!.findViewById(R.id.pay_fragment_container)

        if (payFragmentContainer == null) {
            payFragmentContainer = FrameLayout(fragmentActivity!!).apply {
                // The id lets findViewById, findFragmentById and the transactions below all find
                // the same container.
                id = R.id.pay_fragment_container // 必须赋予ID
            }
            val layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
            )
            payFragmentContainer?.visibility = View.VISIBLE

            rootView?.addView(payFragmentContainer, layoutParams)
        }



        // commit is asynchronous, so removing the old fragment and adding the new one run later,
        // in the order they were committed.
        payFragment =
            fragmentActivity!!.supportFragmentManager.findFragmentById(R.id.pay_fragment_container) as? PayFragment
        payFragment?.let {
            val transaction = fragmentActivity!!.supportFragmentManager.beginTransaction()
            transaction.remove(it)
            transaction.commit()
            payFragment = null
        }

        payFragment = PayFragment(lang)
        val transaction = fragmentActivity!!.supportFragmentManager.beginTransaction()
        transaction.replace(R.id.pay_fragment_container, payFragment!!)
        transaction.show(payFragment!!)
        transaction.commit()

    }

    /**
     * The exit event is sent while the activity is still set. After fragmentActivity is cleared,
     * the methods that check it return early and processUnityMessage drops new messages.
     */
    fun onDestroy() {
        loginDialog?.takeIf { it.isAdded }?.let { dialog ->
            dialog.dismissAllowingStateLoss()
        }
        loginDialog = null
        if (fragmentActivity != null) {
            eventTrace(fragmentActivity!!.applicationContext, events.getAppExit())
        }
        fragmentActivity = null
    }

    /**
     * Overwrites deepLinkData with the conversion map as JSON; a null map leaves the value
     * unchanged.
     */
    override fun onConversionDataSuccess(result: Map<String, Any>?) {
        result?.let {
            deepLinkData = Gson().toJson(it) ?: Gson().toJson(Any())
        }
    }

    /**
     * Failures are ignored, so deepLinkData keeps its last value.
     */
    override fun onAttributionFailure(error: String?) {}
    override fun onConversionDataFail(error: String?) {}

    override fun onAppOpenAttribution(result: Map<String, String>?) {
        result?.let {
            deepLinkData = Gson().toJson(it) ?: Gson().toJson(Any())
        }
    }

    /**
     * The flags are set on the store intent before it starts. If no app can handle the market
     * link, nothing opens. The Play Store web page opens only when an exception is thrown here.
     */
    fun openGooglePlayStoreForApp(context: Context, packageName: String) {
        try {
            // 尝试打开 Google Play 商店中的已安装应用
            val intent = Intent(
                Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")
            )
            intent.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT
            )
            if (intent.resolveActivity(context.packageManager) != null) {
                context.startActivity(intent)
            }
        } catch (e: Exception) {
            val webIntent = Intent(
                Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=$packageName")
            )
            webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(webIntent)
        }
    }

    /**
     * When an activity exists and the helper reports the service available, the action is run and
     * the token is passed to recaptchaVerify along with callBack. In every other case the host
     * gets a notify message with type game, action humanverify and value sdkerror.
     */
    private fun startRecaptchaVerification(verifyAction: String?, extra: String?) {
        if (fragmentActivity != null) {
            if (recaptchaHelper.isSafetyNetAvailable(fragmentActivity!!.applicationContext)) {
                recaptchaHelper.executeLoginAction(verifyAction) {
                    userViewModel?.recaptchaVerify(verifyAction.orEmpty(), it, callBack)
                }
            } else {
                callBack?.onSendMessage(Gson().toJson(
                    UnityNoticeMessageEntity().apply {
                        type = "notify"
                        payload = NoticeMsgPayload().apply {
                            type = "game"
                            action = "humanverify"
                            value = "sdkerror"
                        }
                    }) ?: Gson().toJson(Any()))
            }
        } else {
            callBack?.onSendMessage(Gson().toJson(
                UnityNoticeMessageEntity().apply {
                    type = "notify"
                    payload = NoticeMsgPayload().apply {
                        type = "game"
                        action = "humanverify"
                        value = "sdkerror"
                    }
                }) ?: Gson().toJson(Any()))

        }

    }


}
