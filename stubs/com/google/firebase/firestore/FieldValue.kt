// Stand-in for Cloud Firestore's FieldValue sentinels: serverTimestamp() becomes the Timestamp of the
// write, delete() removes the field (update, or set with merge).
package com.google.firebase.firestore

sealed class FieldValue {
    internal object ServerTimestamp : FieldValue()
    internal object Delete : FieldValue()

    companion object {
        @JvmStatic
        fun serverTimestamp(): FieldValue = ServerTimestamp

        @JvmStatic
        fun delete(): FieldValue = Delete
    }
}
