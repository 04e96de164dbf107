package com.example.solarapp

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.example.solarapp.data.SolarTurnoCloudSync
import com.google.android.libraries.places.api.Places
import com.google.firebase.appcheck.FirebaseAppCheck

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FirebaseAppCheck.getInstance().installAppCheckProviderFactory(appCheckProviderFactory())
        getSharedPreferences("solar_security", MODE_PRIVATE)
            .edit()
            .remove("biometric_quick_login_enabled")
            .apply()
        getSharedPreferences("solar_turno", MODE_PRIVATE)
            .edit()
            .remove("biometric_quick_login_enabled")
            .apply()

        if ("YOUR_PLACES_API_KEY".isNotBlank() && !Places.isInitialized()) {
            Places.initialize(applicationContext, "YOUR_PLACES_API_KEY")
        }

        SolarTurnoCloudSync.initialize(applicationContext)

        enableEdgeToEdge()
        setContent {
            SolarScaffold()
        }
    }

    override fun onStop() {
        SolarTurnoCloudSync.flush()
        super.onStop()
    }

}
