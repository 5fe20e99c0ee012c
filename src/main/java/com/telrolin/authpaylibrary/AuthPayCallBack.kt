package com.telrolin.authpaylibrary

/**
 * The only way the SDK answers the game: every reply is one JSON or text message.
 */
interface AuthPayCallBack {
    fun onSendMessage(msg: String)
}
