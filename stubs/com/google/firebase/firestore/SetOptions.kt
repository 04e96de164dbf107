// Stand-in for Cloud Firestore's SetOptions: merge() makes set() merge into the stored document.
package com.google.firebase.firestore

class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        @JvmStatic
        fun merge(): SetOptions = SetOptions(true)
    }
}
