/*
 * Shows the wallet page in a full-screen dialog. onCreate picks the style, onCreateView inflates
 * dialog_web, and onViewCreated wires the close button, sets up the WebView and loads url. onStart
 * then stretches the window. The WebBridge gets the application context and webInitData, so the
 * page can read its start data and post actions back.
 */
package com.telrolin.authpaylibrary.wallet

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import com.telrolin.authpaylibrary.R
import com.telrolin.authpaylibrary.widgets.BaseDialogFragment

/**
 * Full-screen wallet page. The page reaches the SDK through one JavaScript interface,
 * window.AuthPaySdk (see WebBridge).
 */
class WebDialog(private val url: String, private val webInitData: String) : BaseDialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle must run before the dialog is created, so it goes here rather than in a later
        // callback.
        setStyle(STYLE_NO_TITLE, R.style.No_Dim_Web_NoAnim)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_web, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ImageView>(R.id.ivCloseView).setOnClickListener {
            dismissAllowingStateLoss()
        }
        view.findViewById<WebView>(R.id.vWebView).apply {
            // The page can call window.AuthPaySdk only while JavaScript is enabled.
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // A plain WebViewClient keeps link navigation inside this WebView instead of handing
            // it to a browser.
            webViewClient = WebViewClient()
            addJavascriptInterface(
                WebBridge(requireContext().applicationContext, webInitData), WebBridge.NAME
            )
            // Inside apply, a bare url would be WebView.getUrl().
            loadUrl(this@WebDialog.url)
        }
    }

    override fun onStart() {
        super.onStart()
        // The dialog's window exists by onStart, and without this call it would wrap its content.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        )
    }
}
