// Stand-in for the com.google.firebase.auth.ktx extension of firebase-auth-ktx (not served by
// Maven Central): Firebase.auth is the shared FirebaseAuth.
package com.google.firebase.auth.ktx

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.ktx.Firebase

val Firebase.auth: FirebaseAuth
    get() = FirebaseAuth.getInstance()
