package com.telrolin.authpaylibrary.login

import android.os.SystemClock

/**
 * 防止快速重复点击。
 */
object DoubleUtil {
    private const val MIN_CLICK_INTERVAL = 500L
    private var lastClickTime = 0L

    /**
     * True when this click follows the last accepted one within MIN_CLICK_INTERVAL ms; only
     * accepted clicks move the mark.
     */
    fun isFastDoubleClick(): Boolean {
        val time = SystemClock.elapsedRealtime()
        val interval = time - lastClickTime
        if (interval in 1 until MIN_CLICK_INTERVAL) {
            return true
        }
        lastClickTime = time
        return false
    }
}
