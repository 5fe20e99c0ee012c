package com.telrolin.authpaylibrary.network

/**
 * The backend's answer: ret_code 0 is success, any other code comes with a readable ret_msg.
 */
data class HttpResult<T>(var ret_code: Int = 0, var ret_msg: String? = null, var data: T? = null) {
    val isSuccessful: Boolean get() = ret_code == 0
}
