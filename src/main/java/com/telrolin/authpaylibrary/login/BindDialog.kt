/*
 * Shows a non-cancelable dialog that binds the current user to an email account, using a
 * verification code, or to a Google account. onCreateView inflates the layout and onViewCreated
 * does all the wiring. It localizes images and hints, clears cached Google and Firebase sessions,
 * and observes UserViewModel LiveData to re-enable controls, show errors or dismiss. Text watchers
 * decide when the send-code icon and the bind button look enabled. The bind click goes through
 * checkNeedAlertUser before emailBind runs, and startAuth passes a Google ID token to googleBind.
 */
package com.telrolin.authpaylibrary.login

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import com.telrolin.authpaylibrary.isEmailValid
import com.telrolin.authpaylibrary.statistics.events
import com.telrolin.authpaylibrary.utils.DeviceUtils
import com.telrolin.authpaylibrary.utils.ToastUtils
import com.telrolin.authpaylibrary.widgets.BaseDialogFragment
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
 * fragmentActivity is the Activity for the Google client; when launcher is null, tapping the
 * Google row does nothing. The system recreates a shown dialog through the no-argument
 * constructor, without these values; that copy closes itself in onCreate.
 */
class BindDialog() : BaseDialogFragment() {
    lateinit var fragmentActivity: FragmentActivity
    lateinit var callBack: AuthPayCallBack
    lateinit var userViewModel: UserViewModel
    lateinit var lang: String
    var launcher: ActivityResultLauncher<Intent>? = null

    constructor(fragmentActivity: FragmentActivity, callBack: AuthPayCallBack, userViewModel: UserViewModel, lang: String, launcher: ActivityResultLauncher<Intent>? = null) : this() {
        this.fragmentActivity = fragmentActivity
        this.callBack = callBack
        this.userViewModel = userViewModel
        this.lang = lang
        this.launcher = launcher
    }

    /**
     * Both lateinit clients are assigned in onViewCreated; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var auth: FirebaseAuth
    private lateinit var googleSignInClient: GoogleSignInClient
    /**
     * Set in onCreateView; every later view lookup goes through it.
     */
    private lateinit var rootView: View
    override fun onCreate(savedInstanceState: Bundle?) {
        // The style is set before super.onCreate so it is already in place when the dialog is
        // built.
        setStyle(STYLE_NO_FRAME, R.style.login_form_dialog)
        super.onCreate(savedInstanceState)
        // A recreated copy closes before its view is made.
        if (!::userViewModel.isInitialized) dismissAllowingStateLoss()
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        rootView = inflater.inflate(R.layout.dialog_bind, container, false)
        return rootView
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The bind button starts disabled and stays so until both text watchers find valid input.
        enableView(rootView.findViewById(R.id.rvEmailLogin),rootView.findViewById(R.id.ivEmailLogin),false)
        val ivCodeSend = rootView.findViewById<ImageView>(R.id.ivCodeSend)
        val ivEmailTitle = rootView.findViewById<ImageView>(R.id.ivEmailLogin)
        val edCodeInput = rootView.findViewById<EditText>(R.id.edCodeInput)
        val edEmailInput = rootView.findViewById<EditText>(R.id.edEmailInput)

        // This is an exact match, so any other value, including a different case, uses the default
        // resources.
        if (lang == "zh-TW"){
            ivCodeSend.setImageResource(R.mipmap.ic_code_send_tw)
            ivEmailTitle.setImageResource(R.mipmap.ic_title_email_tw)
            edCodeInput.setHint(R.string.login_code_hint_tw)
            edEmailInput.setHint(R.string.login_email_hint_tw)
        }else{
            ivCodeSend.setImageResource(R.mipmap.ic_code_send)
            ivEmailTitle.setImageResource(R.mipmap.ic_title_email)
            edCodeInput.setHint(R.string.login_code_hint)
            edEmailInput.setHint(R.string.login_email_hint)
        }
        // The send-code icon starts dimmed and takes no tap.
        enableView(null,ivCodeSend,false)
        // Back presses and outside touches are ignored, so only the close icon or a successful
        // bind dismisses the dialog.
        setCancelable(false)
        // The ID token requested here is what a sign-in result carries back for startAuth to
        // forward.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(Const.googleClientId)
            .requestEmail()
            .build()
        googleSignInClient = GoogleSignIn.getClient(fragmentActivity, gso)
        // Signing out of both Google and Firebase means each opening starts without a cached
        // account.
        googleSignInClient.signOut()
        auth = Firebase.auth
        auth.signOut()


        // Observers are tied to the dialog view's lifecycle, so they go with it. When a code has
        // been sent, the send icon is brightened again.
        userViewModel.emailCodeSendResult.observe(viewLifecycleOwner) {
            rootView.findViewById<ImageView>(R.id.ivCodeSend).let { iv ->
                enableView(null,iv,true)
            }
        }

        // Only a true result dismisses; false leaves the dialog open.
        userViewModel.bindResult.observe(viewLifecycleOwner) {
            if (it) {
                dismissAllowingStateLoss()
            }
        }
        rootView.findViewById<View>(R.id.emailLoginLoading).visibility = View.GONE
        // On an API error this shows a toast, re-enables the bind button and hides the spinner,
        // undoing what the bind click set up.
        userViewModel.apiErrMsg.observe(viewLifecycleOwner) {
            ToastUtils.showToast(it)
            rootView.findViewById<ViewGroup>(R.id.rvEmailLogin).let { vg->enableView(vg,rootView.findViewById(R.id.ivEmailLogin), true) }
            rootView.findViewById<View>(R.id.emailLoginLoading).visibility = View.GONE
        }
        rootView.findViewById<View>(R.id.ivDialogClose).setOnClickListener {dismissAllowingStateLoss()}

        edEmailInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(p0: Editable?) {
                val email = p0?.toString() ?: ""
                val emailValid = email.length > 0 && email.isEmailValid()
                enableView(null,rootView.findViewById<ImageView>(R.id.ivCodeSend),emailValid)
                val code = rootView.findViewById<EditText>(R.id.edCodeInput).text.toString()
                val codeValid = code.length > 0 && code.length > 3
                rootView.findViewById<ViewGroup>(R.id.rvEmailLogin).let { vg-> enableView(vg,rootView.findViewById(R.id.ivEmailLogin),emailValid && codeValid) }
            }
        })
        // This watcher only updates the bind button; the send icon follows the email field alone.
        edCodeInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(p0: Editable?) {
                val email = rootView.findViewById<EditText>(R.id.edEmailInput).text.toString()
                val emailValid = email.length > 0 && email.isEmailValid()
                val code = p0?.toString() ?: ""
                val codeValid = code.length > 0 && code.length > 3
                rootView.findViewById<ViewGroup>(R.id.rvEmailLogin).let { vg->
                    enableView(vg,rootView.findViewById<ImageView>(R.id.ivEmailLogin),emailValid && codeValid)
                }
            }
        })
        rootView.findViewById<ImageView>(R.id.ivCodeSend).setOnClickListener {
            enableView(null,it as ImageView,false)
        }
        rootView.findViewById<ConstraintLayout>(R.id.clGoogleLogin).setOnClickListener {
            // Taps that DoubleUtil reports as a fast double click are ignored.
            if (!DoubleUtil.isFastDoubleClick()) {
                val availability = GoogleApiAvailability.getInstance()
                val result = availability.isGooglePlayServicesAvailable(fragmentActivity)
                // The sign-in intent is launched only when Play services report SUCCESS; any other
                // status goes to loginException.
                if (result == ConnectionResult.SUCCESS) {
                    launcher?.launch(googleSignInClient.signInIntent)
                } else {
                    loginException("Google service status abnormal.")
                }
            }
        }

        // This handler dims the icon, requests a code for the bind purpose and stores the email
        // under "last_email". The icon is brightened again when emailCodeSendResult emits.
        rootView.findViewById<ImageView>(R.id.ivCodeSend).setOnClickListener {
            enableView(null,rootView.findViewById<ImageView>(R.id.ivCodeSend),false)
            val account =  rootView.findViewById<EditText>(R.id.edEmailInput).text.toString()
            userViewModel.emailCode(account, Const.codeBind)
            SPUtils.put(fragmentActivity.applicationContext, "last_email", account)
        }

        // Both fields are read at click time. The bind itself runs inside the callback, so it
        // waits for any risk warning to be acknowledged.
        rootView.findViewById<ConstraintLayout>(R.id.rvEmailLogin).setOnClickListener {
            val account =  rootView.findViewById<EditText>(R.id.edEmailInput).text.toString()
            val code = rootView.findViewById<EditText>(R.id.edCodeInput).text.toString()
            checkNeedAlertUser(account) {
                SPUtils.put(fragmentActivity.applicationContext, "last_email", account)
                // The spinner and the disabled button stay until apiErrMsg resets them or
                // bindResult dismisses the dialog.
                rootView.findViewById<View>(R.id.emailLoginLoading).visibility = View.VISIBLE
                rootView.findViewById<ViewGroup>(R.id.rvEmailLogin).let { enableView(it,rootView.findViewById<ImageView>(R.id.ivEmailLogin),false) }
                AuthPayCore.instance.eventTrace(fragmentActivity, events.loginStart)
                userViewModel.emailBind(account, code)
            }
        }

    }

    /**
     * If the fragment has no context, callBack never runs. Otherwise it runs at once, or after the
     * RiskWarningDialog confirm when UserController flags the email; the texts are picked per
     * language.
     */
    fun checkNeedAlertUser(email: String, callBack: () -> Unit) {
        context?.let {
            if (UserController.needAlertWhenEmailLogin(email, it)) {
                val title = getString(
                    if (lang == "zh-TW") {
                        R.string.risk_warning_title_tw
                    } else {
                        R.string.risk_warning_title
                    }
                )
                val content = getString(
                    if (lang == "zh-TW") {
                        R.string.risk_warning_content_tw
                    } else {
                        R.string.risk_warning_content
                    }
                )
                val confirm = getString(
                    if (lang == "zh-TW") {
                        R.string.risk_warning_got_it_tw
                    } else {
                        R.string.risk_warning_got_it
                    }
                )
                RiskWarningDialog.show(fragmentActivity, lang, title, content, confirm) {
                    callBack.invoke()
                }
            } else {
                callBack.invoke()
            }
        }
    }

    /**
     * Forwards a Google ID token to the view model's bind call, whose outcome arrives through
     * bindResult or apiErrMsg.
     */
    fun startAuth(idToken: String) {
        userViewModel.googleBind(idToken)
    }

    /**
     * Enabled means image alpha 255 and parent alpha 1; disabled means image alpha 125 and parent
     * alpha 0.8. The image's and the parent's enabled flags follow, so a dimmed send icon takes
     * no tap.
     */
    fun enableView(parentView:ViewGroup?,imageView:ImageView?,enable:Boolean){
        imageView?.isEnabled = enable
        if (enable){
            imageView?.imageAlpha = 255
            parentView?.alpha = 1f
            parentView?.isEnabled = true
        }else{
            imageView?.imageAlpha = 125
            parentView?.alpha = 0.8f
            parentView?.isEnabled = false
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
    override fun onStart() {
        super.onStart()
        // The width is 65% of the screen, for example 1080 px gives 702 px, and the height wraps
        // its content. This runs in onStart, where the dialog window exists.
        context?.let {it ->  setCenterPopupAttr((DeviceUtils.getScreenWidth(it)*0.65).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        }

    }


    override fun onDetach() {
        super.onDetach()
    }

    fun loginException(msg: String? = null) {

    }
}
