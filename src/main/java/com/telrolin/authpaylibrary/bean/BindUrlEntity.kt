package com.telrolin.authpaylibrary.bean

/**
 * data of snake/auth/url. type is set by the caller to the requested type. The no-arg
 * constructor lets Gson and unwrap build it.
 */
class BindUrlEntity {
    var url: String = ""
    var type: String = ""
}
