package com.telrolin.authpaylibrary.auth

import android.app.Application
import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.recaptcha.RecaptchaClient

class RecaptchaHelper(private val context: Context) {

    companion object {
        // The game's reCAPTCHA site key.
        private const val SITE_KEY = "YOUR_RECAPTCHA_SITE_KEY"
    }

    private var recaptchaClient: RecaptchaClient? = null

    fun initializeRecaptchaClient(application: Application) {
        recaptchaClient = RecaptchaClient.create(application, SITE_KEY)
    }

    /**
     * reCAPTCHA needs Google Play services on the device.
     */
    fun isSafetyNetAvailable(context: Context): Boolean {
        return GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
    }

    /**
     * Hands a fresh token for action (or "login" when none is given) to onToken. Without a client
     * it is created first.
     */
    fun executeLoginAction(action: String?, onToken: (String) -> Unit) {
        val client = recaptchaClient
            ?: RecaptchaClient.create(context.applicationContext as Application, SITE_KEY).also {
                recaptchaClient = it
            }
        onToken(client.execute(action ?: "login"))
    }
}
