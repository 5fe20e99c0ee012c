package com.telrolin.authpaylibrary

import android.content.Context
import com.lorbevel.base.common.utils.SPUtils

object UserController {
    private const val KEY_USER_AUTH_DATA = "user_auth_data"
    private const val KEY_EMAIL_ALERT = "email_alert_"

    /**
     * Keeps the auth data of the last login; "" clears it.
     */
    fun saveUserAuthData(context: Context, data: String) {
        SPUtils.put(context, KEY_USER_AUTH_DATA, data)
    }

    /**
     * "" when no user is signed in.
     */
    fun getUserAuthData(context: Context): String {
        return SPUtils.getString(context, KEY_USER_AUTH_DATA, "")
    }

    /**
     * True at most once a day for each address: the first ask of a day marks that day for it.
     */
    fun needAlertWhenEmailLogin(email: String, context: Context): Boolean {
        val key = KEY_EMAIL_ALERT + email
        if (SPUtils.isDifferentDay(context, key)) {
            SPUtils.updateToday(context, key)
            return true
        }
        return false
    }
}
