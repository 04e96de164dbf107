// Stand-in for Firebase Authentication (sign-in is not rebuilt: a plain in-memory stand-in).
// Accounts live in memory; the emails the service would send are recorded in sentCodes, whose codes
// are applied through applyActionCode / verifyPasswordResetCode / confirmPasswordReset.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

data class SentActionCode(val email: String, val mode: String /* "verifyEmail" | "resetPassword" */, val code: String)

class FirebaseAuth private constructor() {

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private class Account(val uid: String, val email: String, var password: String, var emailVerified: Boolean)

    private val accounts = mutableMapOf<String, Account>()
    private val usedCodes = mutableSetOf<String>()
    private val listeners = mutableListOf<AuthStateListener>()
    private val codes = mutableListOf<SentActionCode>()

    val sentCodes: List<SentActionCode>
        get() = codes.toList()

    var currentUser: FirebaseUser? = null
        private set

    /**
     * No check of email format or password length here; the Firebase SDK rejects a malformed email
     * and a password under six characters.
     */
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        if (accounts.containsKey(email.lowercase())) {
            return Tasks.forException(
                FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.")
            )
        }
        val account = Account(UUID.randomUUID().toString().replace("-", "").take(28), email, password, false)
        accounts[email.lowercase()] = account
        // The returned task is already complete, whereas the SDK's tasks finish later, after the
        // server replies; this holds for every task in this class.
        return Tasks.forResult(AuthResult(signIn(account)))
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val account = accounts[email.lowercase()]
            ?: return Tasks.forException(
                FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted.")
            )
        if (account.password != password) {
            return Tasks.forException(
                FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password.")
            )
        }
        return Tasks.forResult(AuthResult(signIn(account)))
    }

    fun signOut() {
        if (currentUser == null) return
        currentUser = null
        notifyListeners()
    }

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners.add(listener)
        Handler(Looper.getMainLooper()).post {
            if (listener in listeners) listener.onAuthStateChanged(this)
        }
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners.remove(listener)
    }

    fun sendPasswordResetEmail(email: String): Task<Void> {
        val account = accounts[email.lowercase()]
            ?: return Tasks.forException(
                FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted.")
            )
        codes.add(SentActionCode(account.email, "resetPassword", newCode()))
        return Tasks.forResult(null)
    }

    fun verifyPasswordResetCode(code: String): Task<String> {
        val account = accountFor(code, "resetPassword") ?: return invalidCode()
        return Tasks.forResult(account.email)
    }

    fun confirmPasswordReset(code: String, newPassword: String): Task<Void> {
        val account = accountFor(code, "resetPassword") ?: return invalidCode()
        account.password = newPassword
        usedCodes.add(code)
        return Tasks.forResult(null)
    }

    fun applyActionCode(code: String): Task<Void> {
        val account = accountFor(code, "verifyEmail") ?: return invalidCode()
        account.emailVerified = true
        usedCodes.add(code)
        return Tasks.forResult(null)
    }

    internal fun reloadUser(user: FirebaseUser): Task<Void> {
        val account = accounts.values.firstOrNull { it.uid == user.uid }
            ?: return Tasks.forException(
                FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted.")
            )
        user.isEmailVerified = account.emailVerified
        return Tasks.forResult(null)
    }

    internal fun sendVerification(user: FirebaseUser): Task<Void> {
        codes.add(SentActionCode(user.email.orEmpty(), "verifyEmail", newCode()))
        return Tasks.forResult(null)
    }

    private fun signIn(account: Account): FirebaseUser {
        val changed = currentUser?.uid != account.uid
        val user = FirebaseUser(this, account.uid, account.email, account.emailVerified)
        currentUser = user
        if (changed) notifyListeners()
        return user
    }

    private fun accountFor(code: String, mode: String): Account? {
        if (code in usedCodes) return null
        // A sent code stays valid until used, with no expiry, unlike Firebase's action codes,
        // which lapse after a set time.
        val sent = codes.firstOrNull { it.code == code && it.mode == mode } ?: return null
        return accounts[sent.email.lowercase()]
    }

    private fun <T> invalidCode(): Task<T> = Tasks.forException(
        FirebaseAuthActionCodeException(
            "ERROR_INVALID_ACTION_CODE",
            "The out of band code is invalid. This can happen if the code is malformed, expired, or has already been used."
        )
    )

    private fun newCode(): String = UUID.randomUUID().toString().replace("-", "")

    private fun notifyListeners() {
        val current = listeners.toList()
        if (current.isEmpty()) return
        Handler(Looper.getMainLooper()).post {
            current.forEach { it.onAuthStateChanged(this) }
        }
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
