package com.telrolin.authpaylibrary.login

import android.app.AlertDialog
import androidx.fragment.app.FragmentActivity

/**
 * A plain warning with a title, a message and one button. The texts come already picked for lang;
 * the button closes the dialog and then runs callBack.
 */
object RiskWarningDialog {
    fun show(activity: FragmentActivity, lang: String, title: String, msg: String, btnText: String, callBack: () -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(msg)
            .setCancelable(false)
            .setPositiveButton(btnText) { dialog, _ ->
                dialog.dismiss()
                callBack.invoke()
            }
            .show()
    }
}
