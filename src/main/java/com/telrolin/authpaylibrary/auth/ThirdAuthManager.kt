package com.telrolin.authpaylibrary.auth

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

/**
 * Binds an X (Twitter) or Telegram account: the bind page given by the backend opens in the
 * browser.
 */
class ThirdAuthManager {
    fun telGamerBind(activity: Activity, url: String) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            // 没有可打开链接的应用时忽略
        }
    }
}
