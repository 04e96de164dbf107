// Stand-in for Firebase App Check: there is no attestation server here, so installing a provider
// factory only records it.
package com.google.firebase.appcheck

class FirebaseAppCheck private constructor() {

    var installedProviderFactory: AppCheckProviderFactory? = null
        private set

    fun installAppCheckProviderFactory(factory: AppCheckProviderFactory) {
        installedProviderFactory = factory
    }

    companion object {
        private val instance = FirebaseAppCheck()

        @JvmStatic
        fun getInstance(): FirebaseAppCheck = instance
    }
}
