package com.telrolin.authpaylibrary.pay

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.telrolin.authpaylibrary.bean.ShopData
import com.telrolin.authpaylibrary.login.BaseViewModel
import com.telrolin.authpaylibrary.network.ApiException

class PayViewModel : BaseViewModel() {
    //商品列表
    private val shopListResult = MutableLiveData<ShopData?>()

    //接口失败的 ret_code
    private val apiErrorData = MutableLiveData<String>()

    fun getShopListResult(): LiveData<ShopData?> = shopListResult

    fun getApiErrorData(): LiveData<String> = apiErrorData

    fun getShopList() {
        getCompositeDisposable()?.run {
            this.add(PayRepository.getShopList().subscribe({ data ->
                shopListResult.postValue(data)
            }, { error ->
                // Only a business error has a ret_code; a network failure posts nothing.
                if (error is ApiException) {
                    apiErrorData.postValue(error.code.toString())
                }
            }))
        }
    }

    class ViewModelFactory() : ViewModelProvider.Factory {
        /**
         * This always builds a PayViewModel, whatever modelClass asks for, so the cast is
         * unchecked.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return PayViewModel() as T
        }
    }
}
