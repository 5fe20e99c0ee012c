/*
 * Shows a login dialog that the user cannot cancel. It offers Google, guest and email-code sign-in
 * and places itself over a Unity canvas. onViewCreated wires the controls: the email and code
 * fields turn the send and login buttons on or off through enableView, and clicks hand off to
 * UserViewModel. LiveData observers on that view model turn controls back on when a code is sent
 * or an API error arrives. Google sign-in goes through the supplied ActivityResultLauncher, and
 * the caller feeds the token back through startAuth. onStart sizes the window and places it with
 * placeFormBelowUnityLogo, then runs a second, measured pass that nudges and shrinks the form to
 * fit above the visible screen bottom.
 */
package com.telrolin.authpaylibrary.login

import android.content.Intent
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView

import androidx.activity.result.ActivityResultLauncher
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity

import com.telrolin.authpaylibrary.AuthPayCallBack
import com.telrolin.authpaylibrary.AuthPayCore
import com.telrolin.authpaylibrary.Const
import com.telrolin.authpaylibrary.R
import com.telrolin.authpaylibrary.UserController
import com.telrolin.authpaylibrary.bean.EventLoginStart
import com.telrolin.authpaylibrary.statistics.events
import com.telrolin.authpaylibrary.utils.DeviceUtils
import com.telrolin.authpaylibrary.utils.ToastUtils
import com.telrolin.authpaylibrary.utils.getToPx
import com.telrolin.authpaylibrary.widgets.BaseDialogFragment
import com.telrolin.authpaylibrary.isEmailValid
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.lorbevel.base.common.utils.SPUtils

/**
 * Holds the host activity, view model and language passed in by the caller. When lang equals
 * zh-TW, every image, hint and warning string uses the _tw resources; any other value uses the
 * default ones. The system recreates a shown dialog through the no-argument constructor, without
 * these values; that copy closes itself in onCreate.
 */
class LoginDialog() : BaseDialogFragment(){
    lateinit var fragmentActivity: FragmentActivity
    lateinit var callBack: AuthPayCallBack
    lateinit var guestLoginData: String
    lateinit var userViewModel: UserViewModel
    lateinit var lang: String
    var launcher: ActivityResultLauncher<Intent>? = null

    constructor(
        fragmentActivity: FragmentActivity,
        callBack: AuthPayCallBack,
        guestLoginData:String,
        userViewModel: UserViewModel,
        lang: String,
        launcher: ActivityResultLauncher<Intent>? = null
    ) : this() {
        this.fragmentActivity = fragmentActivity
        this.callBack = callBack
        this.guestLoginData = guestLoginData
        this.userViewModel = userViewModel
        this.lang = lang
        this.launcher = launcher
    }
    private lateinit var rootView:View
    private lateinit var googleSignInClient: GoogleSignInClient
    private lateinit var auth: FirebaseAuth
    /**
     * True only on the first display after the open_login preference was absent or 0; it is
     * reported in the page-show event.
     */
    private var isFirstOpenLogin =false
    override fun onCreate(savedInstanceState: Bundle?) {
        // setStyle must run before the dialog is created, so it comes before super.onCreate.
        setStyle(STYLE_NO_FRAME, R.style.login_form_dialog)
        super.onCreate(savedInstanceState)
        // A recreated copy closes before its view is made, as AuthPayCore.onDestroy closed the
        // dialog with its old activity; the game's next login opens a new one.
        if (!::userViewModel.isInitialized) dismissAllowingStateLoss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.dialog_login, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val rvEmailLogin = rootView.findViewById<ViewGroup>(R.id.rvEmailLogin)
        // The email login button starts disabled; only the text watchers or an API error turn it
        // on.
        enableView(rvEmailLogin, rootView.findViewById(R.id.ivEmailLogin), false)
        // A stored open_login of 0, or no stored value, marks the first display. Writing 1 makes
        // every later display report is_first_login as false.
        if(SPUtils.getInt(requireContext(), "open_login",0)==0){
            isFirstOpenLogin = true
            SPUtils.put(requireContext(), "open_login",1)
        }
        AuthPayCore.instance.eventTraceData(events.loginPageShow, EventLoginStart().also {
            it.is_first_login = isFirstOpenLogin
            it.from_logout = AuthPayCore.instance.isLoginOutFromGame
        })
        val codeSendIcon = rootView.findViewById<ImageView>(R.id.ivCodeSend)
        val titleEmailIcon = rootView.findViewById<ImageView>(R.id.ivEmailLogin)
        val edCodeInput = rootView.findViewById<EditText>(R.id.edCodeInput)
        val edEmailInput = rootView.findViewById<EditText>(R.id.edEmailInput)
        if (lang == "zh-TW") {
            codeSendIcon.setImageResource(R.mipmap.ic_code_send_tw)
            titleEmailIcon.setImageResource(R.mipmap.ic_title_email_tw)
            edCodeInput.setHint(R.string.login_code_hint_tw)
            edEmailInput.setHint(R.string.login_email_hint_tw)
        } else {
            codeSendIcon.setImageResource(R.mipmap.ic_code_send)
            titleEmailIcon.setImageResource(R.mipmap.ic_title_email)
            edCodeInput.setHint(R.string.login_code_hint)
            edEmailInput.setHint(R.string.login_email_hint)
        }
        // The send-code icon starts dimmed until the email watcher sees a valid address.
        enableView( null,codeSendIcon, false)
        // Back presses and outside touches do not dismiss the dialog.
        isCancelable = false
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(Const.googleClientId)
            .requestEmail()
            .build()
        // Signing out of both the Google client and Firebase clears any account left from an
        // earlier attempt before the user chooses again.
        googleSignInClient = GoogleSignIn.getClient(fragmentActivity, gso)
        googleSignInClient.signOut()
        auth = Firebase.auth
        auth.signOut()
        // Any emission re-enables the send icon, whatever the result value. The observers are bound
        // to the dialog view's lifecycle, so they go with it.
        userViewModel.emailCodeSendResult.observe(viewLifecycleOwner){
            enableView( null,rootView.findViewById(R.id.ivCodeSend), true)
        }
        rootView.findViewById<View>(R.id.emailLoginLoading).visibility = View.GONE
        // A failed request arrives through apiErrMsg. The toast shows the message, and the email
        // button, the guest button and the loading indicator return to their idle state so the
        // user can retry.
        userViewModel.apiErrMsg.observe(viewLifecycleOwner){
            ToastUtils.showToast(it)
            val rvEmailLogin = rootView.findViewById<ViewGroup>(R.id.rvEmailLogin)
            enableView(rvEmailLogin, rootView.findViewById(R.id.ivEmailLogin), true)

            val clGuestLogin = rootView.findViewById<ViewGroup>(R.id.clGuestLogin)
            enableView( clGuestLogin,rootView.findViewById(R.id.ivGuestLogin), true)

            rootView.findViewById<View>(R.id.emailLoginLoading).visibility = View.GONE
        }
        edEmailInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            // Recomputes both buttons on every edit. The send icon needs a valid email; the login
            // button needs a valid email and a code of at least four characters, so "123" keeps
            // login disabled and "1234" enables it.
            override fun afterTextChanged(p0: Editable?) {
                val email= p0?.toString() ?: ""
                val emailValid = email.isNotEmpty() && email.isEmailValid()
                enableView( null, rootView.findViewById(R.id.ivCodeSend), emailValid)
                val rvEmailLogin =  rootView.findViewById<ViewGroup>(R.id.rvEmailLogin)
                val code = rootView.findViewById<EditText>(R.id.edCodeInput).text.toString()
                val codeValid =code.isNotEmpty() && code.length > 3
                enableView(rvEmailLogin, rootView.findViewById(R.id.ivEmailLogin), codeValid && emailValid)
            }
        })
        // The watcher is attached before this setText, so restoring a saved email runs
        // afterTextChanged at once and enables the send icon when the address is valid.
        val lastEmail = SPUtils.getString(fragmentActivity.applicationContext,"last_email","")
        if(lastEmail.isNotEmpty()){
            edEmailInput.setText(lastEmail)
            edEmailInput.setSelection(lastEmail.length)
        }
        edCodeInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            // Mirrors the email watcher for the login button, reading the email from its field; it
            // leaves the send icon alone.
            override fun afterTextChanged(p0: Editable?) {
               val email= rootView.findViewById<EditText>(R.id.edEmailInput).text.toString()
               val emailValid = email.isNotEmpty() && email.isEmailValid()
               val code = p0?.toString() ?: ""
               val codeValid =code.isNotEmpty() && code.length > 3
               val rvEmailLogin =  rootView.findViewById<ViewGroup>(R.id.rvEmailLogin)
               enableView(rvEmailLogin, rootView.findViewById(R.id.ivEmailLogin),emailValid && codeValid)
            }
        })

        rootView.findViewById<ImageView>(R.id.ivCodeSend).setOnClickListener {
            enableView( null, rootView.findViewById(R.id.ivCodeSend), false)
        }

        // A click proceeds only when DoubleUtil.isFastDoubleClick() returns false. A Play services
        // status of ConnectionResult.SUCCESS logs loginStart and launches the sign-in intent,
        // and the result goes to whoever registered launcher. With a null launcher the click only
        // logs the event.
        rootView.findViewById<ConstraintLayout>(R.id.clGoogleLogin).setOnClickListener {
            if(!DoubleUtil.isFastDoubleClick()){
                if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(fragmentActivity) == ConnectionResult.SUCCESS){
                    //正常
                    AuthPayCore.instance.eventTrace(fragmentActivity, events.loginStart)
                    launcher?.launch(googleSignInClient.signInIntent)
                }else {
                    loginException("Google service status abnormal.")
                }
            }
        }

        // Both buttons are disabled before guestLogin starts, and only the apiErrMsg observer
        // turns them back on.
        rootView.findViewById<View>(R.id.clGuestLogin).setOnClickListener { it ->
            if(!DoubleUtil.isFastDoubleClick()){
                val rvEmailLogin = rootView.findViewById<ViewGroup>(R.id.rvEmailLogin)
                enableView(rvEmailLogin, rootView.findViewById(R.id.ivEmailLogin), false)

                val clGuestLogin = rootView.findViewById<ViewGroup>(R.id.clGuestLogin)
                enableView( clGuestLogin,rootView.findViewById(R.id.ivGuestLogin), false)
                AuthPayCore.instance.eventTrace(fragmentActivity, events.loginStart)
                userViewModel.guestLogin(it.context)
            }
        }

        // Dims the icon until emailCodeSendResult fires, requests a login code for the typed
        // address, and saves it as last_email so the next dialog fills it in.
        rootView.findViewById<ImageView>(R.id.ivCodeSend).setOnClickListener {
            enableView( null, rootView.findViewById(R.id.ivCodeSend), false)
            val email= rootView.findViewById<EditText>(R.id.edEmailInput).text.toString()
            userViewModel.emailCode(email,Const.codeLogin)
            SPUtils.put(fragmentActivity.applicationContext,"last_email", email)
        }

        // The login runs only after checkNeedAlertUser lets it through, possibly by way of the
        // risk warning. Disabling rvEmailLogin inside the callback blocks further clicks until an
        // error turns it back on.
        rootView.findViewById<ConstraintLayout>(R.id.rvEmailLogin).setOnClickListener {
            val email = rootView.findViewById<EditText>(R.id.edEmailInput).text.toString()
            val code = rootView.findViewById<EditText>(R.id.edCodeInput).text.toString()
            checkNeedAlertUser(email){
                SPUtils.put(
                    fragmentActivity.applicationContext,
                    "last_email",
                    email
                )
                rootView.findViewById<View>(R.id.emailLoginLoading).visibility =
                    View.VISIBLE

                val rvEmailLogin = rootView.findViewById<ViewGroup>(R.id.rvEmailLogin)
                enableView(rvEmailLogin, rootView.findViewById(R.id.ivEmailLogin), false)
                AuthPayCore.instance.eventTrace(fragmentActivity, events.loginStart)
                userViewModel.emailLogin(
                    email,
                    code
                )
            }
        }
    }

    /**
     * Runs callBack at once when UserController.needAlertWhenEmailLogin returns false. Otherwise
     * it passes callBack to RiskWarningDialog.show as its trailing lambda, so the login continues
     * from that dialog. If the fragment has no context, callBack never runs.
     */
    fun checkNeedAlertUser(email: String, callBack: () -> Unit) {
        context?.let {
            if (UserController.needAlertWhenEmailLogin(email, it)) {
                RiskWarningDialog.show(
                    activity = fragmentActivity,
                    lang = lang,
                    title = getString(if (lang == "zh-TW") R.string.risk_warning_title_tw else R.string.risk_warning_title),
                    msg = getString(if (lang == "zh-TW") R.string.risk_warning_content_tw else R.string.risk_warning_content),
                    btnText = getString(if (lang == "zh-TW") R.string.risk_warning_got_it_tw else R.string.risk_warning_got_it)
                ) {
                    callBack.invoke()
                }
            } else {
                callBack.invoke()
            }
        }
    }

    /**
     * Enabled means full opacity (imageAlpha 255, alpha 1.0) and isEnabled true; disabled means
     * imageAlpha 125, alpha 0.8 and isEnabled false. The icon's own enabled state follows too, so
     * a dimmed send icon takes no tap.
     */
    fun enableView(parentView:ViewGroup?, imageView: ImageView?, enable:Boolean){
        imageView?.isEnabled = enable
        if(enable){
            imageView?.imageAlpha = 255
            parentView?.alpha =1.0f
            parentView?.let {
                it.isEnabled = true
            }
        }else{
            imageView?.imageAlpha = 125
            parentView?.alpha =0.8f
            parentView?.let {
                it.isEnabled = false
            }
        }
    }

    /**
     * Called by the caller once the launcher result yields a Google ID token; the view model
     * performs the actual login.
     */
    fun startAuth(idToken:String){
        userViewModel.googleLogin(idToken)
    }

    /**
     * Called by AuthPayCore.loginWithFacebook with the Facebook access token; the view model
     * performs the login, as for Google.
     */
    fun startFacebookAuth(token: String) {
        userViewModel.facebookLogin(token)
    }

    fun loginException(msg : String? = null){
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        context?.let {
            // The width is the smaller of getToPx(300) and 60% of the screen width. For example, a
            // 2400-pixel-wide screen allows 1440, so getToPx(300) is used unless it is larger.
            val width = getToPx(300)
            var realWidth = (DeviceUtils.getScreenWidth(it) * 0.6).toInt()
            realWidth = minOf(width, realWidth)
            setCenterPopupAttr(realWidth, WindowManager.LayoutParams.WRAP_CONTENT)
            // The first pass only sets the window gravity and offset. The doubly posted second
            // pass runs after queued layout work, when rootView has on-screen coordinates and a
            // measured height to correct against.
            placeFormBelowUnityLogo()
            rootView.post { rootView.post { placeFormBelowUnityLogo(fitAndCorrect = true) } }
        }
    }

    /**
     * Place the login form below the Unity logo.
     * [fitAndCorrect] uses the on-screen rootView to keep the form fully visible on small devices.
     */
    private fun placeFormBelowUnityLogo(fitAndCorrect: Boolean = false) {
        // Returns without change when the dialog, its window, the inflated view or a usable canvas
        // rectangle is missing, keeping the current placement.
        val dlg = dialog ?: return
        val window = dlg.window ?: return
        if (!::rootView.isInitialized) return

        val canvas = unityCanvasOnScreen() ?: return
        if (canvas.width() <= 0 || canvas.height() <= 0) return

        val ratio = canvas.width().toFloat() / canvas.height().toFloat()
        // unit scales from the limiting dimension. For a 2400x1080 canvas the ratio 2.22 exceeds
        // 16/9, so unit = 1080/1440 = 0.75, and targetTop = top + (540 - 116.25).toInt() + gapPx =
        // top + 423 + gapPx.
        val unit = if (ratio > 16f / 9f) canvas.height().toFloat() / 1440f else canvas.width().toFloat() / 2560f

        val gapPx = getToPx(8)
        val safeMarginPx = getToPx(16)
        val targetTop = canvas.top + (canvas.height().toFloat() / 2f - unit * 155f).toInt() + gapPx
        val safeBottom = visibleScreenBottom(canvas.bottom)

        // This coarse pass also resets translation and scale, so a repeated onStart starts the
        // correction from an unmodified view.
        if (!fitAndCorrect) {
            window.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL)
            val params = window.attributes
            params.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            params.x = 0
            params.y = targetTop
            rootView.translationY = 0f
            rootView.scaleX = 1f
            rootView.scaleY = 1f
            window.attributes = params
            return
        }

        // Falls back to getToPx(232) when rootView has not been measured yet.
        val formHeight = rootView.height.takeIf { it > 0 } ?: getToPx(232)
        val emailInputRoot = rootView.findViewById<View>(R.id.vEmailInputRootView)
        val loc = IntArray(2)
        emailInputRoot.getLocationOnScreen(loc)
        // Shifts the form so the email input's top lands on targetTop. Downward moves are capped
        // at getToPx(24), offsets within 4 pixels are ignored, and upward moves are applied in
        // full. For example, an input at 380 with targetTop 423 gives 43, which is reduced to
        // maxDown if larger.
        var correction = targetTop - loc[1]
        val maxDown = getToPx(24)
        if (correction > maxDown) {
            correction = maxDown
        } else if (correction in -4..4) {
            correction = 0
        }
        if (correction != 0) {
            rootView.translationY += correction
        }

        val topEdge = loc[1] + correction
        // The fit is measured from whichever of the corrected top and targetTop lies lower on
        // screen.
        val alignedTop = maxOf(topEdge, targetTop)
        val availableHeight = (safeBottom - alignedTop - safeMarginPx).coerceAtLeast(1)
        // Shrinks the form to fit between that top and safeBottom minus a margin, clamped to
        // 0.62..1. With safeBottom 1080, top 424, a margin of 48 and a height of 696, the
        // available height is 608 and the scale about 0.87; a form that already fits keeps scale
        // 1.
        val computedScale = (availableHeight.toFloat() / formHeight.toFloat()).coerceIn(0.62f, 1f)
        val pivotWidth = rootView.width.takeIf { it > 0 } ?: window.attributes.width
        rootView.pivotX = pivotWidth / 2f
        // The pivot sits at the top centre, so scaling keeps the aligned top edge in place and
        // shrinks toward the bottom.
        rootView.pivotY = 0f
        rootView.scaleX = computedScale
        rootView.scaleY = computedScale
    }

    /**
     * Takes the smallest bottom among the Unity canvas, the activity's decor view on screen, the
     * window bounds minus system bar insets on API 30 and above, and the reported screen height. A
     * decor view or screen height of zero is skipped.
     */
    private fun visibleScreenBottom(unityBottom: Int): Int {
        var bottom = unityBottom
        fragmentActivity.window?.decorView?.let { decor ->
            if (decor.height > 0) {
                val loc = IntArray(2)
                decor.getLocationOnScreen(loc)
                bottom = minOf(bottom, loc[1] + decor.height)
            }
        }
        context?.let { ctx ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val metrics = ctx.getSystemService(WindowManager::class.java).currentWindowMetrics
                val insets = metrics.windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())
                bottom = minOf(bottom, metrics.bounds.bottom - insets.bottom)
            }
            val screenHeight = DeviceUtils.getScreenHeight(ctx)
            if (screenHeight > 0) {
                bottom = minOf(bottom, screenHeight)
            }
        }
        return bottom
    }

    /**
     * Prefers the view from AuthPayCore.instance.getRootView(), in screen coordinates, once it has
     * a size. Otherwise it uses the current window bounds on API 30+, or a rectangle at 0,0 sized
     * to the screen on older versions, and returns null when that older path reports no positive
     * size.
     */
    private fun unityCanvasOnScreen(): Rect? {
        AuthPayCore.instance.rootView?.let { unityRoot ->
            if (unityRoot.width > 0 && unityRoot.height > 0) {
                val loc = IntArray(2)
                unityRoot.getLocationOnScreen(loc)
                return Rect(loc[0], loc[1], loc[0] + unityRoot.width, loc[1] + unityRoot.height)
            }
        }
        val ctx = context ?: return null
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bounds = ctx.getSystemService(WindowManager::class.java).currentWindowMetrics.bounds
            Rect(bounds.left, bounds.top, bounds.right, bounds.bottom)
        } else {
            val width = DeviceUtils.getScreenWidth(ctx)
            val height = DeviceUtils.getScreenHeight(ctx)
            if (width > 0 && height > 0) Rect(0, 0, width, height) else null
        }
    }


}
