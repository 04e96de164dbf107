/*
 * Pulls a password-reset oobCode out of an incoming link. It checks the link's own query first,
 * then a URL nested in its continueUrl parameter.
 */
package com.example.solarapp.auth

import android.net.Uri

object PasswordResetLink {
    fun extractOobCode(uri: Uri?): String? {
        if (uri == null) {
            return null
        }

        val directMode = uri.getQueryParameter("mode")
        val directCode = uri.getQueryParameter("oobCode")

        // A code counts only with mode resetPassword and a non-blank value; a code with any other
        // mode is ignored.
        if (directMode == "resetPassword" && !directCode.isNullOrBlank()) {
            return directCode
        }

        // Only one level of nesting is examined.
        val continueUrl = uri.getQueryParameter("continueUrl")
        if (!continueUrl.isNullOrBlank()) {
            val continueUri = Uri.parse(continueUrl)
            val nestedMode = continueUri.getQueryParameter("mode")
            val nestedCode = continueUri.getQueryParameter("oobCode")

            if (nestedMode == "resetPassword" && !nestedCode.isNullOrBlank()) {
                return nestedCode
            }
        }

        return null
    }
}
