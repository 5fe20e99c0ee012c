package com.telrolin.authpaylibrary

import android.app.Activity
import android.app.AlertDialog
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import com.facebook.FacebookActivity
import com.telrolin.authpaylibrary.login.BindDialog
import com.telrolin.authpaylibrary.login.LoginDialog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/** The login message, the login dialog's sign-ins, token refresh, logout and the bind dialog. */
class LoginJobsTest : SdkTest() {

    private val login = """{"type":"login","payload":{"lang":"en"}}"""

    private fun pageShows() = backend.events.map { JSONObject(it) }
        .filter { it.optString("event_id") == "login_page_show" }.map { it.getJSONObject("event_data") }

    /** Sends a login message that must open the login dialog with its page-show event. */
    private fun openLogin(): LoginDialog {
        val shows = pageShows().size
        send(login)
        val dialog = AuthPayCore.instance.loginDialog!!
        assertTrue(dialog.isAdded)
        assertEquals(shows + 1, pageShows().size)
        return dialog
    }

    /** The last message to the game, which must be the stored auth data. */
    private fun signedIn(): String {
        val data = sent.last()
        assertEquals(data, UserController.getUserAuthData(activity))
        return data
    }

    private fun uid(authData: String) = JSONObject(authData).getString("uid")

    private fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /** Taps the view as a finger does, so a disabled view takes no click. */
    private fun View.click(id: Int) {
        val view = findViewById<View>(id)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))
        }
        settle()
    }

    /** Confirms the risk warning that the first email use of the day shows. */
    private fun confirmRiskWarning() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
    }

    private fun googleSignIn(): String {
        openLogin().startAuth("id-token")
        settle()
        return signedIn()
    }

    /** The on-screen top and bottom of a view of the dialog's form, scaled as the form is. */
    private fun LoginDialog.span(id: Int): IntRange {
        val loc = IntArray(2)
        val view = requireView().findViewById<View>(id)
        view.getLocationOnScreen(loc)
        return loc[1]..loc[1] + (view.height * requireView().scaleY).toInt()
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-xhdpi")
    fun loginWithoutAuthDataOpensTheDialogAndGuestSignsIn() {
        initSdk()
        val dialog = openLogin()
        assertTrue(pageShows().single().getBoolean("is_first_login"))
        // Placed below the Unity logo, every row of the form stays inside the dialog's window
        // (within the few pixels that the form's scaling about its own top moves it).
        val decor = dialog.requireDialog().window!!.decorView
        val loc = IntArray(2).also { decor.getLocationOnScreen(it) }
        for (id in listOf(R.id.vEmailInputRootView, R.id.rvEmailLogin, R.id.clGoogleLogin, R.id.clGuestLogin)) {
            val span = dialog.span(id)
            assertTrue("$span in ${loc[1]}+${decor.height}", span.first >= loc[1] - 5 && span.last <= loc[1] + decor.height + 5)
        }
        // The dialog that the recreated activity gets back has no caller: it closes, and the
        // next login opens one that signs in.
        controller.recreate()
        settle()
        assertTrue(activity.supportFragmentManager.fragments.none { it is LoginDialog })
        val reopened = openLogin()
        reopened.requireView().click(R.id.clGuestLogin)
        assertEquals("u1", uid(signedIn()))
        assertFalse(reopened.isAdded)
    }

    @Test
    fun emailCodeSignsInAfterAWrongCodeShowsTheServerError() {
        initSdk()
        openLogin()
        val dialog = openLogin() // the first one closes
        val view = dialog.requireView()
        view.click(R.id.ivCodeSend) // dimmed: no code for an empty address
        view.type(R.id.edEmailInput, "a@b.co")
        view.click(R.id.ivCodeSend)
        assertEquals(1, backend.log.count { "/snake/email/send_code" in it })
        assertTrue(backend.log.any { "a@b.co (type 9)" in it })
        val code = backend.lastCode("a@b.co")!!
        view.type(R.id.edCodeInput, if (code == "000000") "111111" else "000000")
        view.click(R.id.rvEmailLogin)
        confirmRiskWarning()
        assertEquals(listOf("code sent", "wrong code"), toasts())
        assertTrue(view.findViewById<View>(R.id.rvEmailLogin).isEnabled)
        assertEquals(View.GONE, view.findViewById<View>(R.id.emailLoginLoading).visibility)
        assertTrue(sent.isEmpty())

        view.type(R.id.edCodeInput, code)
        view.click(R.id.rvEmailLogin)
        assertEquals("u1", uid(signedIn()))
        assertFalse(dialog.isAdded)
    }

    @Test
    fun googleAndFacebookSignInAndLogoutReopensTheDialog() {
        initSdk()
        AuthPayCore.instance.isLoginOutFromGame = false
        assertEquals("u1", uid(googleSignIn()))
        assertFalse(pageShows().last().getBoolean("from_logout"))

        send("""{"type":"logout"}""")
        val dialog = openLogin()
        assertTrue(pageShows().last().getBoolean("from_logout"))
        // Facebook's own sign-in page answers through the host's onActivityResult; a cancel
        // leaves the dialog open.
        AuthPayCore.instance.loginWithFacebook()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(FacebookActivity::class.java.name, started.intent.component!!.className)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        settle()
        assertTrue(dialog.isAdded)
        // The same token text as Google's: only the Facebook sign-in type makes it a new account.
        dialog.startFacebookAuth("id-token")
        settle()
        assertEquals("u2", uid(signedIn()))
        assertFalse(dialog.isAdded)
    }

    @Test
    fun storedAuthDataIsRefreshedAndARefusedRefreshOpensTheDialog() {
        initSdk()
        val first = googleSignIn()
        send(login)
        val refreshed = signedIn()
        assertEquals(uid(first), uid(refreshed))
        assertNotEquals(first, refreshed)
        assertEquals(1, pageShows().size)

        UserController.saveUserAuthData(activity, first) // its token went stale with the refresh
        openLogin()
        assertEquals("", UserController.getUserAuthData(activity))
    }

    private fun showBindDialog(): BindDialog {
        initSdk()
        googleSignIn()
        val core = AuthPayCore.instance
        val bind = BindDialog(activity, core.callBack!!, core.userViewModel!!, "en")
        bind.show(activity.supportFragmentManager, "bind")
        settle()
        assertTrue(bind.isAdded)
        return bind
    }

    @Test
    fun bindDialogBindsAnEmailByCodeAndCloses() {
        val bind = showBindDialog()
        val view = bind.requireView()
        view.type(R.id.edEmailInput, "c@d.co")
        view.click(R.id.ivCodeSend)
        assertTrue(backend.log.any { "c@d.co (type 10)" in it })
        view.type(R.id.edCodeInput, backend.lastCode("c@d.co")!!)
        view.click(R.id.rvEmailLogin)
        confirmRiskWarning()
        assertTrue(backend.log.any { "/snake/email/bind -> 0" in it })
        assertFalse(bind.isAdded)
    }

    @Test
    fun bindDialogBindsAGoogleAccountAndCloses() {
        val bind = showBindDialog()
        bind.startAuth("second-google-token")
        settle()
        assertTrue(backend.log.any { "/snake/login/bind_third_party -> 0" in it })
        assertFalse(bind.isAdded)
    }
}
