/*
 * Reports the current screen size in pixels from the context's display metrics.
 */
package com.telrolin.authpaylibrary.utils

import android.content.Context

object DeviceUtils {
    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels
}
