package com.telrolin.authpaylibrary.statistics

/**
 * Event ids sent to the BI endpoint.
 */
object events {
    const val loginPageShow = "login_page_show"
    const val loginStart = "login_start"
    const val loginFail = "login_fail"

    fun getLoginSuccess() = "login_success"

    fun getAppBegin() = "app_begin"

    fun getAppExit() = "app_exit"
}
