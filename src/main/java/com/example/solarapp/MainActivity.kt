/*
 * Entry activity: it installs App Check, clears a stored biometric quick-login flag from two
 * preference files, initializes Places and cloud sync, and then shows SolarScaffold. A
 * password-reset code from the launching link, or from a later link delivered through onNewIntent,
 * is held in Compose state, so the scaffold recomposes whenever it changes. When the activity
 * stops, pending cloud sync work is flushed.
 */
package com.example.solarapp

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.example.solarapp.auth.PasswordResetLink
import com.example.solarapp.data.SolarTurnoCloudSync
import com.google.android.libraries.places.api.Places
import com.google.firebase.appcheck.FirebaseAppCheck

class MainActivity : ComponentActivity() {

    // Reset code of the password-reset link that opened the activity, handed to SolarScaffold.
    private var resetCode by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FirebaseAppCheck.getInstance().installAppCheckProviderFactory(appCheckProviderFactory())
        // The flag is removed from both files on every launch, so it stays cleared wherever it was
        // stored.
        getSharedPreferences("solar_security", MODE_PRIVATE)
            .edit()
            .remove("biometric_quick_login_enabled")
            .apply()
        getSharedPreferences("solar_turno", MODE_PRIVATE)
            .edit()
            .remove("biometric_quick_login_enabled")
            .apply()

        // The isInitialized check keeps Places from being initialized again when the activity is
        // recreated in the same process.
        if ("YOUR_PLACES_API_KEY".isNotBlank() && !Places.isInitialized()) {
            Places.initialize(applicationContext, "YOUR_PLACES_API_KEY")
        }

        SolarTurnoCloudSync.initialize(applicationContext)

        // The launch link is read only on a fresh start, not on recreation from saved state.
        if (savedInstanceState == null) {
            resetCode = PasswordResetLink.extractOobCode(intent?.data)
        }

        enableEdgeToEdge()
        setContent {
            SolarScaffold(resetCode)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent means later getIntent calls see this link instead of the
        // launching one.
        setIntent(intent)
        resetCode = PasswordResetLink.extractOobCode(intent.data)
    }

    override fun onStop() {
        // Flushing before super.onStop sends pending sync data while the activity is still being
        // stopped.
        SolarTurnoCloudSync.flush()
        super.onStop()
    }

}
