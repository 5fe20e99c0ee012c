/*
 * Tells whether a string matches Android's email address pattern.
 */
package com.telrolin.authpaylibrary

import android.util.Patterns

fun String.isEmailValid(): Boolean {
    return Patterns.EMAIL_ADDRESS.matcher(this).matches()
}
