package com.telrolin.authpaylibrary.bean

/**
 * event_data of the login-fail event.
 */
class EventLoginFail {
    var login_type: String = ""
    var error_msg: String = ""
}
