package com.telrolin.authpaylibrary.bean

/**
 * event_data of the login page-show event.
 */
class EventLoginStart {
    var is_first_login: Boolean = false
    var from_logout: Boolean = false
}
