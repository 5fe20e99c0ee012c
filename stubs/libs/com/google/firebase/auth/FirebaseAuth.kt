// Stand-in for com.google.firebase.auth.FirebaseAuth (firebase-auth, not served by Maven
// Central): one shared instance; no user is ever signed in through it, so signOut has nothing to
// clear.
package com.google.firebase.auth

class FirebaseAuth private constructor() {

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }

    fun signOut() {
    }
}
