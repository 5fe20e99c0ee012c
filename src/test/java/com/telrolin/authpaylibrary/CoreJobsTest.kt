package com.telrolin.authpaylibrary

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import com.telrolin.backend.StandInBackend
import com.telrolin.example.ExampleActivity
import com.telrolin.authpaylibrary.network.NetworkHeaderManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Start, init, events, share, store, deep link, logout and exit. */
class CoreJobsTest : SdkTest() {

    /**
     * optString means a body without event_id matches none of the ids the tests ask for.
     */
    private fun events(id: String) =
        backend.events.map { JSONObject(it) }.filter { it.optString("event_id") == id }

    @Test
    fun initWithAfKeySendsFirstLaunchOnce() {
        // afKey appears only in this init. The assertion below expects app_begin to carry is_first
        // true for the first init and false for the repeat.
        val init = """{"type":"init","payload":{"apiDomain":"${backend.url}","biDomain":"${backend.url}","afKey":"k"}}"""
        send(init)
        send(init)
        val begins = events("app_begin").map { it.getJSONObject("event_data").getBoolean("is_first") }
        assertEquals(listOf(true, false), begins)
    }

    @Test
    fun eventTraceApiReachesBiWithHeadFields() {
        // initSdk must come first so the BI domain points at this test's backend.
        initSdk()
        UserController.saveUserAuthData(activity, """{"uid":"u9","token":"t9"}""")
        send("""{"type":"event_trace_api","payload":{"event_id":"level_up","level":3}}""")
        val event = events("level_up").single()
        // did must equal the header manager's device id and be non-empty. user carries the saved
        // auth data as a string, and payload fields such as level appear at the event's top level.
        assertEquals(NetworkHeaderManager.getDId(activity), event.getString("did"))
        assertTrue(event.getString("did").isNotEmpty())
        assertTrue(event.has("afid"))
        assertEquals("""{"uid":"u9","token":"t9"}""", event.getString("user"))
        assertEquals(3, event.getInt("level"))
    }

    @Test
    fun shareAndAppstoreStartTheirIntents() {
        // share starts a chooser whose inner intent carries the url as EXTRA_TEXT.
        send("""{"type":"share","payload":{"url":"https://example.com/x"}}""")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://example.com/x", shared.getStringExtra(Intent.EXTRA_TEXT))

        val store = Uri.parse("market://details?id=${activity.packageName}")
        // Registers an app that resolves the market URI, so the appstore message finds a handler
        // and starts the store intent.
        shadowOf(activity.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, store),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "store"; name = "Store" } })
        send("""{"type":"appstore"}""")
        assertEquals(store, shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun deeplinkReturnsLaunchIntentData() {
        val launch = Intent(Intent.ACTION_VIEW, Uri.parse("game://open/p?from=ad"))
        // Replaces the setup activity with one launched from a deep link URI, so the SDK reads
        // this intent's data.
        controller = Robolectric.buildActivity(ExampleActivity::class.java, launch).setup()
        send("""{"type":"deeplink","payload":{"action":"get_parameters"}}""")
        val payload = JSONObject(sent.last()).getJSONObject("payload")
        assertEquals("get_parameters", payload.getString("action"))
        // value is itself a JSON string holding the full url, its host and each query parameter,
        // here from=ad.
        val data = JSONObject(payload.getString("value"))
        assertEquals("game://open/p?from=ad", data.getString("url"))
        assertEquals("open", data.getString("host"))
        assertEquals("ad", data.getString("from"))
    }

    @Test
    fun logoutClearsAuthData() {
        initSdk()
        UserController.saveUserAuthData(activity, """{"uid":"u1","token":"t1"}""")
        send("""{"type":"logout"}""")
        assertEquals("", UserController.getUserAuthData(activity))
    }

    @Test
    fun onDestroySendsAppExit() {
        initSdk()
        // Driving the lifecycle to destroy sends app_exit, and settle lets that send finish before
        // counting.
        controller.pause().stop().destroy()
        settle()
        assertEquals(1, events("app_exit").size)
    }

    @Test
    fun domainHeaderRoutesApiAndBiApart() {
        // A second backend stands in for the BI domain, so each request can be checked for where
        // it lands.
        val bi = StandInBackend().start()
        try {
            send("""{"type":"init","payload":{"apiDomain":"${backend.url}","biDomain":"${bi.url}"}}""")
            send("""{"type":"event_trace_api","payload":{"event_id":"e1"}}""")
            send("""{"type":"twitter_auth","payload":{"action":"2"}}""")
            // The traced event reaches only bi, the unbind request reaches only the api backend,
            // and nothing under snake/ goes to bi.
            assertEquals(1, bi.events.count { JSONObject(it).getString("event_id") == "e1" })
            assertTrue(backend.events.isEmpty())
            assertTrue(backend.log.any { "/snake/auth/unbind" in it })
            assertFalse(bi.log.any { "snake/" in it })
        } finally {
            bi.stop()
        }
    }

    @Test
    fun riskAlertOncePerDayPerAddress() {
        // The first use of an address needs the alert, a repeat of the same address does not, and
        // a new address needs it again.
        assertTrue(UserController.needAlertWhenEmailLogin("a@b.co", activity))
        assertFalse(UserController.needAlertWhenEmailLogin("a@b.co", activity))
        assertTrue(UserController.needAlertWhenEmailLogin("c@d.co", activity))
    }
}
