package com.telrolin.authpaylibrary.network

/**
 * A notice to the game, such as deep-link parameters or a failed human verification.
 */
class UnityNoticeMessageEntity {
    var type: String = ""
    var payload: NoticeMsgPayload? = null
}

class NoticeMsgPayload {
    var type: String = ""
    var action: String = ""
    var value: String = ""
}
