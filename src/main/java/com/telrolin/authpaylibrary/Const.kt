package com.telrolin.authpaylibrary

object Const {
    /**
     * Set from init; the login and bind dialogs request the Google ID token for it.
     */
    var googleClientId = ""
        private set

    // 验证码类型：登录 / 绑定
    const val codeLogin = 9
    const val codeBind = 10

    fun setGoogleClientId(clientId: String) {
        googleClientId = clientId
    }
}
