/*
 * Function object run as the delete dialog's confirm action; it holds everything deleteDocumento
 * needs, exposed through @JvmField as plain fields without getters.
 */
package com.example.solarapp.ui.screens.documentos

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

// Confirm action of the delete dialog
class DocumentoDetalleScreenDeleteLambda(
    @JvmField val auth: FirebaseAuth,
    @JvmField val firestore: FirebaseFirestore,
    @JvmField val id: String,
    @JvmField val dialogState: MutableState<Boolean>,
    @JvmField val loadingState: MutableState<Boolean>,
    @JvmField val resultState: MutableState<String?>,
    @JvmField val context: Context,
    @JvmField val navController: NavHostController
) : () -> Any? {
    /**
     * Passes the held values to deleteDocumento in constructor order and returns its result
     * unchanged; each invoke makes a fresh call.
     */
    override fun invoke(): Any? {
        return deleteDocumento(
            auth, firestore, id, dialogState, loadingState, resultState, context, navController
        )
    }
}
