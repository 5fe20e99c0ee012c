package com.telrolin.authpaylibrary.utils

import android.content.res.Resources
import android.os.SystemClock
import android.view.View

/**
 * dp to pixels at the system density, rounded.
 */
fun getToPx(dp: Int): Int {
    return (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
}

/**
 * A click listener that ignores clicks within [delay] ms of the last one it passed on.
 */
fun <T : View> T.clickWithTrigger(delay: Long = 500, block: (T) -> Unit) {
    var lastClickTime: Long? = null
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        if (lastClickTime == null || now - lastClickTime!! >= delay) {
            lastClickTime = now
            block(this)
        }
    }
}
