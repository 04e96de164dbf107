// Stand-in for Firebase App Check's debug provider factory (one shared instance, as in the SDK).
package com.google.firebase.appcheck.debug

import com.google.firebase.appcheck.AppCheckProviderFactory

class DebugAppCheckProviderFactory private constructor() : AppCheckProviderFactory {
    companion object {
        private val instance = DebugAppCheckProviderFactory()

        @JvmStatic
        fun getInstance(): DebugAppCheckProviderFactory = instance
    }
}
