package com.telrolin.authpaylibrary.network

import java.io.IOException

object CheckErrorCodeUtils {
    /**
     * The server's message for a business error, a network text when the request did not get
     * through, otherwise the throwable's own message.
     */
    fun getError(throwable: Throwable?): String {
        return when (throwable) {
            is ApiException -> throwable.msg
            is IOException -> "Network error, please check the connection and try again."
            else -> throwable?.message.orEmpty()
        }
    }
}
