// Stand-in for Google's reCAPTCHA Android client (com.google.android.recaptcha), which no
// registry reachable here serves. It only lets the SDK run: each execute call issues a new random
// one-time token; whether a token is good is decided by the backend that verifies it.
package com.google.android.recaptcha

import android.app.Application
import android.util.Base64
import java.security.SecureRandom

class RecaptchaClient private constructor(val siteKey: String) {

    private val random = SecureRandom()

    fun execute(action: String): String {
        val bytes = ByteArray(24).also { random.nextBytes(it) }
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    companion object {
        fun create(application: Application, siteKey: String): RecaptchaClient =
            RecaptchaClient(siteKey)
    }
}
