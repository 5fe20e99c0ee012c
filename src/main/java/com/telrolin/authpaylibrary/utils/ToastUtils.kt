package com.telrolin.authpaylibrary.utils

import com.hjq.toast.Toaster

object ToastUtils {
    /**
     * A null or empty message shows nothing.
     */
    fun showToast(msg: String?) {
        if (msg.isNullOrEmpty()) return
        Toaster.show(msg)
    }
}
