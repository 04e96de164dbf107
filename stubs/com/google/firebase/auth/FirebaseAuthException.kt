// Stand-in for Firebase Auth's exception types (com.google.firebase.auth), thrown by the in-memory
// sign-in stand-in in FirebaseAuth.kt with the SDK's error codes.
package com.google.firebase.auth

import com.google.firebase.FirebaseException

open class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)

class FirebaseAuthInvalidUserException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

class FirebaseAuthInvalidCredentialsException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

class FirebaseAuthUserCollisionException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

class FirebaseAuthActionCodeException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)
