// Stand-in for Firebase Auth's FirebaseUser (sign-in is not rebuilt: a plain in-memory stand-in,
// see FirebaseAuth.kt). isEmailVerified is the flag cached at sign-in, refreshed by reload().
package com.google.firebase.auth

import com.google.android.gms.tasks.Task

class FirebaseUser internal constructor(
    private val auth: FirebaseAuth,
    val uid: String,
    val email: String?,
    isEmailVerified: Boolean
) {
    var isEmailVerified: Boolean = isEmailVerified
        internal set

    fun reload(): Task<Void> = auth.reloadUser(this)

    fun sendEmailVerification(): Task<Void> = auth.sendVerification(this)
}
