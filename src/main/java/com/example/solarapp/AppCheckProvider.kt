/*
 * Supplies the App Check provider factory that MainActivity installs at startup, here the debug
 * provider.
 */
package com.example.solarapp

import com.google.firebase.appcheck.AppCheckProviderFactory
import com.google.firebase.appcheck.debug.DebugAppCheckProviderFactory

fun appCheckProviderFactory(): AppCheckProviderFactory =
    DebugAppCheckProviderFactory.getInstance()
