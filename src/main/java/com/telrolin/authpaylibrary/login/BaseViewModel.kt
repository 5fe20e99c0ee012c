package com.telrolin.authpaylibrary.login

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.disposables.CompositeDisposable

/**
 * Parent of the SDK's view models. Requests are added to one container; onCleared clears it, so
 * pending callbacks never post, while the container stays usable for requests started later.
 */
open class BaseViewModel : ViewModel() {
    //接口错误信息
    val apiErrMsg = MutableLiveData<String>()

    private val compositeDisposable = CompositeDisposable()

    fun getCompositeDisposable(): CompositeDisposable? = compositeDisposable

    override fun onCleared() {
        compositeDisposable.clear()
        super.onCleared()
    }
}
