package com.telrolin.authpaylibrary.network

/**
 * A backend answer with a non-zero ret_code.
 */
class ApiException(val code: Int, val msg: String) : RuntimeException(msg)
