package com.telrolin.authpaylibrary.wallet

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import com.telrolin.authpaylibrary.AuthPayCore
import com.telrolin.authpaylibrary.bean.PageActionEntity
import com.google.gson.Gson

/**
 * The wallet page's way into the SDK. WebView calls these methods on its own background thread,
 * so anything that touches views or the game is posted to the main looper.
 */
class WebBridge(private val context: Context, private val webInitData: String) {

    companion object {
        const val NAME = "AuthPaySdk"
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun getInitData(): String = webInitData

    @JavascriptInterface
    fun getSystemInfo(): String = AuthPayCore.instance.getSystemInfo(context)

    /**
     * json is a PageActionEntity, e.g. {"type":"external_view","param":{"url":"..."}}.
     */
    @JavascriptInterface
    fun actionView(json: String) {
        val action = Gson().fromJson(json, PageActionEntity::class.java) ?: return
        mainHandler.post { AuthPayCore.instance.actionView(action) }
    }

    @JavascriptInterface
    fun onSendMessage(msg: String) {
        mainHandler.post { AuthPayCore.instance.onSendMessage(msg) }
    }
}
