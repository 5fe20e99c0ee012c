package com.telrolin.authpaylibrary.bean

/**
 * System info handed to the web page: language, OS, device id and the stored auth data.
 */
class SystemInfo {
    var lang: String = ""
    var os: String = ""
    var dv: String = ""
    var token: String = ""
}
