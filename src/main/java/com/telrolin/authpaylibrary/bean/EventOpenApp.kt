package com.telrolin.authpaylibrary.bean

/**
 * event_data of the app-begin event; is_first is true only on the first launch.
 */
class EventOpenApp {
    var is_first: Boolean = false
}
