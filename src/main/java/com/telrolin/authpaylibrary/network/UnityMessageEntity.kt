package com.telrolin.authpaylibrary.network

/**
 * A message from the game; each type reads its own payload fields.
 */
class UnityMessageEntity {
    var type: String? = null
    var payload: UnityMessagePayload? = null
}

class UnityMessagePayload {
    var lang: String? = null
    var apiDomain: String? = null
    var biDomain: String? = null
    var walletDomain: String? = null
    var guestLogin: String? = null
    var enable_facebook_log: Int? = null
    var afKey: String? = null
    var event_id: String? = null
    var url: String? = null
    var action: String? = null
    var extra: String? = null
}
