// Stand-in for com.hjq.toast.Toaster (Toaster library, not served by Maven Central): shows a
// plain Android Toast with the given text.
package com.hjq.toast

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.widget.Toast

object Toaster {
    private var application: Application? = null

    @JvmStatic
    fun init(application: Application) {
        this.application = application
    }

    /**
     * Runs on the main thread; shows nothing before init.
     */
    @JvmStatic
    fun show(text: CharSequence?) {
        val app = application ?: return
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(app, text, Toast.LENGTH_SHORT).show()
        } else {
            Handler(Looper.getMainLooper()).post { Toast.makeText(app, text, Toast.LENGTH_SHORT).show() }
        }
    }
}
