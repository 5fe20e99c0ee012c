package com.telrolin.authpaylibrary.bean

/**
 * from names the login way ("google", "facebook", "email", "guest"); data is the auth data.
 */
data class LoginResult(var from: String = "", var data: String = "")
