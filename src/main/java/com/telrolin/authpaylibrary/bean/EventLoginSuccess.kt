package com.telrolin.authpaylibrary.bean

/**
 * event_data of the login-success event; login_type is the LoginResult's from.
 */
class EventLoginSuccess {
    var login_type: String = ""
}
