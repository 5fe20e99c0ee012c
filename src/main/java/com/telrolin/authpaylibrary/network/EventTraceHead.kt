package com.telrolin.authpaylibrary.network

/**
 * One event as sent to the BI endpoint.
 */
class EventTraceHead {
    var afid: String = ""
    var did: String = ""
    var user: String = ""
    var event_id: String = ""
    var event_data: Any? = null
}
