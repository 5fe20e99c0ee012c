package com.telrolin.authpaylibrary

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.webkit.WebView
import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import com.google.zxing.integration.android.IntentIntegrator
import com.telrolin.authpaylibrary.wallet.WebBridge
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.net.URL
import kotlin.concurrent.thread

/** Wallet page, QR scan, third-party binding, reCAPTCHA and statistics. */
class WalletJobsTest : SdkTest() {
    /**
     * The page data is compared against this text exactly, so it must come back unchanged.
     */
    private val auth = """{"uid":"u7","token":"t7"}"""

    /**
     * webDialog!! and requireView throw unless a wallet message has already opened the dialog.
     */
    private fun webView(): WebView =
        AuthPayCore.instance.webDialog!!.requireView().findViewById(R.id.vWebView)

    /** The object the page reaches as window.AuthPaySdk. */
    private fun page() = shadowOf(webView()).getJavascriptInterface(WebBridge.NAME) as WebBridge

    private fun openWallet() = send("""{"type":"wallet","payload":{"walletDomain":"${backend.url}wallet/"}}""")

    @Test
    fun walletOpensAtPayloadOrInitDomainWithAuthData() {
        // Init sets the w1/ wallet domain that the next wallet message falls back to.
        send("""{"type":"init","payload":{"apiDomain":"${backend.url}","walletDomain":"${backend.url}w1/"}}""")
        UserController.saveUserAuthData(activity, auth)
        // This payload has no walletDomain, so the page loads init's w1/.
        send("""{"type":"wallet","payload":{"page":"home"}}""")
        assertEquals("${backend.url}w1/", shadowOf(webView()).lastLoadedUrl)
        val init = JSONObject(page().getInitData())
        assertEquals("home", init.getString("page"))
        assertEquals(auth, init.getString("data"))

        // A walletDomain in the payload wins over init's.
        openWallet()
        assertEquals("${backend.url}wallet/", shadowOf(webView()).lastLoadedUrl)
    }

    @Test
    fun pageGetsSystemInfoAndReachesSdk() {
        initSdk()
        UserController.saveUserAuthData(activity, auth)
        send("""{"type":"wallet","payload":{"walletDomain":"${backend.url}wallet/","lang":"en"}}""")
        val info = JSONObject(page().getSystemInfo())
        // The token field carries the whole saved auth text, not just the token.
        assertEquals(auth, info.getString("token"))
        assertEquals("en", info.getString("lang"))
        // WebView calls the interface on a thread of its own.
        thread {
            // external_view starts an activity whose data is the URL; internal_view and
            // onSendMessage hand text to the game, in that order, as the last two entries of sent.
            page().actionView("""{"type":"external_view","param":{"url":"https://example.com/p"}}""")
            page().actionView("""{"type":"internal_view","param":{"url":"game://shop"}}""")
            page().onSendMessage("""{"type":"close"}""")
        }.join()
        settle()
        assertEquals(Uri.parse("https://example.com/p"), shadowOf(activity).nextStartedActivity.data)
        assertEquals(listOf("game://shop", """{"type":"close"}"""), sent.takeLast(2))

        // A link pinned to an app that is not installed opens in any app that takes it.
        val link = Uri.parse("https://example.com/q")
        // With checkActivities on, starting an intent that no activity resolves fails, so only the
        // Browser entry added below can take the link.
        shadowOf(activity.application).checkActivities(true)
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, link),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        // com.missing resolves nothing, so the activity can only start once the package pin is
        // dropped.
        thread { page().actionView("""{"type":"external_view","param":{"url":"$link","pack_age":"com.missing"}}""") }.join()
        settle()
        assertEquals(link, shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun bindOpensBackendUrlAndUnbindShowsItsMessage() {
        initSdk()
        // The backend's auth/url route refuses requests without a signed-in user, so a guest
        // account is made first.
        AuthPayCore.instance.userViewModel!!.guestLogin(activity)
        settle()
        // Action 1 gets a bind URL from the backend for type x and opens it with ACTION_VIEW.
        send("""{"type":"twitter_auth","payload":{"action":"1"}}""")
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertTrue(opened.dataString!!.startsWith("${backend.url}bind/x?uid="))
        // Fetching the bind URL adds x to the account's bindings; without it, unbind is refused
        // with "x is not bound".
        URL(opened.dataString).readText() // the browser finishes the binding
        send("""{"type":"twitter_auth","payload":{"action":"2"}}""")
        // The toast shows the backend's ret_msg.
        assertEquals("unbound x", toasts().last())

        // The same from the wallet page, with the action as a number.
        openWallet()
        // No settle is needed before this call, because the page is already loaded.
        page().actionView("""{"type":"telegram_auth","param":{"action":1}}""")
        settle()
        val telegram = shadowOf(activity).nextStartedActivity.dataString!!
        assertTrue(telegram.startsWith("${backend.url}bind/telegram?uid="))
        URL(telegram).readText()
        page().actionView("""{"type":"telegram_auth","param":{"action":2}}""")
        settle()
        assertEquals("unbound telegram", toasts().last())
    }

    @Test
    fun scanResultIsPostedToScannedUrlAndAnswerReachesGame() {
        initSdk()
        send("""{"type":"scan_qr_code","payload":{"lang":"en","extra":"e1"}}""")
        // The scanner is started for a result under IntentIntegrator's request code.
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode)
        // SCAN_RESULT is the extra that IntentIntegrator reads the scanned text from.
        shadowOf(activity).receiveResult(
            scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "${backend.url}scan/abc")
        )
        settle()
        // The backend's scan/ route echoes the path together with the lang and extra fields it was
        // sent, and its answer reaches the game as the last message.
        val answer = JSONObject(sent.last())
        assertEquals("/scan/abc", answer.getString("path"))
        assertEquals("en", answer.getString("lang"))
        assertEquals("e1", answer.getString("extra"))
    }

    @Test
    fun recaptchaWithoutPlayServicesSendsHumanverifyNotice() {
        initSdk()
        // The test device has no Play Services, so the job reports an error instead of asking for
        // a token.
        send("""{"type":"recaptcha","payload":{"action":"login"}}""")
        val payload = JSONObject(sent.last()).getJSONObject("payload")
        assertEquals("humanverify", payload.getString("action"))
        assertEquals("sdkerror", payload.getString("value"))
        // Each request the backend answers is logged with its path, so an empty match shows no
        // verify call was made.
        assertTrue(backend.log.none { "recaptcha_verify" in it })
    }

    @Test
    fun eventTraceAfReachesFacebookOnlyWhileEnabled() {
        // The Facebook SDK then writes each created app event under the FacebookSDK.AppEvents tag,
        // where ShadowLog captures it.
        FacebookSdk.setIsDebugEnabled(true)
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
        val event = """{"type":"event_trace_af","payload":{"event_id":"level_up","event_data":{"level":3}}}"""
        send("""{"type":"init","payload":{"enable_facebook_log":1}}""")
        send(event)
        // An init without enable_facebook_log turns forwarding off again, so level_down must never
        // be logged.
        send("""{"type":"init","payload":{}}""")
        send(event.replace("level_up", "level_down"))
        FacebookSdk.setIsDebugEnabled(false)
        val created = ShadowLog.getLogsForTag("FacebookSDK.AppEvents").map { it.msg }
        // The numeric level 3 appears in the logged event as the string "3".
        assertTrue(created.any { "\"_eventName\":\"level_up\"" in it && "\"level\":\"3\"" in it })
        assertTrue(created.none { "level_down" in it })
    }
}
