/*
 * Dialog fragment base that guards show and dismiss against fragment state and releases Rx
 * subscriptions when the dialog closes. compositeDisposable starts null, so a subclass must create
 * it before adding subscriptions. onDismiss and onDestroyView both clear it and set it back to
 * null, so a new one is needed after either runs.
 */
package com.telrolin.authpaylibrary.widgets

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.telrolin.authpaylibrary.R

import io.reactivex.disposables.CompositeDisposable

open class BaseDialogFragment:DialogFragment(){
    protected var compositeDisposable: CompositeDisposable? = null
    /**
     * Returns early if the manager is destroyed or the fragment is already added, removes any
     * fragment under the same tag, and commits with state loss allowed so showing after state is
     * saved does not throw.
     */
    override fun show(fm: FragmentManager, tag: String?) {
        if (fm.isDestroyed||isAdded){
            return
        }
        val prev = fm.findFragmentByTag(tag)
        val ft = fm.beginTransaction()
        prev?.let { ft.remove(it) }
        ft.add(this, tag)
        ft.commitAllowingStateLoss()
    }
    /**
     * Ignored when the fragment is not added, so repeated dismiss calls do nothing.
     */
    override fun dismiss() {
        if (isAdded)
            super.dismiss()
    }
    override fun dismissAllowingStateLoss() {
        if (isAdded)
            super.dismissAllowingStateLoss()
    }
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        compositeDisposable?.apply {
            clear()
            compositeDisposable=null
        }

    }
    override fun onDestroyView() {
        super.onDestroyView()
        compositeDisposable?.apply {
            clear()
            compositeDisposable=null
        }

    }
    //居中参数设置
    open fun setCenterPopupAttr(width: Int, height: Int, dim: Float=0.5f) {
        // dialog is null until the DialogFragment creates it, so calling this earlier changes
        // nothing.
        val window = dialog?.window
        val params= window?.attributes
       params?.apply {
           gravity = Gravity.CENTER
           windowAnimations = R.style.com_anim_dialog
           this.width = width
           this.height = height
           dimAmount = dim
       }
        window?.attributes=params
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
}
