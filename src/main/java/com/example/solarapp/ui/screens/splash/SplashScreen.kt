/*
 * Shows the app name fading in and a progress bar stepping to 100%, then decides whether a saved
 * Firebase session may be resumed. One LaunchedEffect drives both the animation targets and the
 * check, so navigation waits until the fixed delays have run. The session is kept only if the
 * keep-session preference is on, the reloaded account has a verified email, and the user's
 * Firestore document either already has emailVerificado or passes isSolarUserProfile, in which
 * case both flags are written first. The Boolean result of SolarTurnoCloudSync.restoreCurrentUser
 * then decides. Any other outcome signs out, clears the preference and opens login.
 */
package com.example.solarapp.ui.screens.splash

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.solarapp.data.SessionPrefs
import com.example.solarapp.data.SolarTurnoCloudSync
import com.example.solarapp.ui.theme.AccentAmber
import com.example.solarapp.ui.theme.AccentOrange
import com.example.solarapp.ui.theme.BackgroundBorder
import com.example.solarapp.ui.theme.BackgroundPrimary
import com.example.solarapp.ui.theme.TextSecondary
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.tasks.await
import java.util.Locale

@Composable
fun SplashScreen(navController: NavHostController) {
    val context = LocalContext.current
    // Target value for the bar; the effect below raises it in steps of 0.3, 0.6 and 1, and the bar
    // animates toward each step.
    var progreso      by remember { mutableFloatStateOf(0f) }
    // Flipped to true once, at the start of the effect, which starts the 800 ms fade-in of the
    // name and tagline.
    var logoVisible   by remember { mutableStateOf(false) }

    // Each step animates over 300 ms, so the bar and percentage move smoothly instead of jumping.
    val progresoAnimado by animateFloatAsState(
        targetValue   = progreso,
        animationSpec = tween(300),
        label         = "progreso"
    )

    val alphaLogo by animateFloatAsState(
        targetValue   = if (logoVisible) 1f else 0f,
        animationSpec = tween(800),
        label         = "alpha_logo"
    )

    // Esperar y verificar sesión
    LaunchedEffect(Unit) {
        logoVisible = true
        // The delays add up to 400 + 600 + 600 + 700 = 2300 ms, so the bar shows 100% before the
        // session check starts; the check itself shows no further progress.
        delay(400)
        progreso = 0.3f
        delay(600)
        progreso = 0.6f
        delay(600)
        progreso = 1f
        delay(700)

        val auth = FirebaseAuth.getInstance()
        val usuarioActual = auth.currentUser
        // Read before any network call, so with the preference off a cached user is signed out
        // below without contacting Firestore.
        val mantenerSesion = SessionPrefs.keepSessionEnabled(context)

        // La sesión solo se mantiene con correo verificado y perfil de usuario válido
        val accesoValidado = if (usuarioActual == null || !mantenerSesion) {
            false
        } else {
            try {
                // Reloading refreshes the cached account, so a verification done after the last
                // sign-in is seen; the next line reads the flag from auth.currentUser for the same
                // reason.
                usuarioActual.reload().await()
                val correoVerificado = auth.currentUser?.isEmailVerified == true
                // The profile document is keyed by the auth uid in the usuarios collection.
                val documentoUsuario = FirebaseFirestore.getInstance()
                    .collection("usuarios")
                    .document(usuarioActual.uid)
                    .get()
                    .await()
                if (!correoVerificado || !documentoUsuario.exists()) {
                    false
                } else if (documentoUsuario.getBoolean("emailVerificado") == true) {
                    SolarTurnoCloudSync.restoreCurrentUser(context)
                } else if (documentoUsuario.isSolarUserProfile(usuarioActual.email ?: "")) {
                    // Both flags are written before restoring, so later launches take the
                    // emailVerificado branch above; a failed write is caught below and ends in
                    // sign-out.
                    documentoUsuario.reference
                        .update("emailVerificado", true, "registroUsuarioSolar", true)
                        .await()
                    SolarTurnoCloudSync.restoreCurrentUser(context)
                } else {
                    false
                }
            } catch (e: CancellationException) {
                // A splash left mid-check (a reset link, a recreated activity) must not sign out.
                throw e
            } catch (e: Exception) {
                // Network or Firestore errors count as not validated, which leads to sign-out and
                // the login screen.
                false
            }
        }

        if (usuarioActual != null && mantenerSesion && accesoValidado) {
            // Removing splash from the back stack means going back from panel or login does not
            // rerun this check.
            navController.navigate("panel") {
                popUpTo("splash") { inclusive = true }
            }
        } else {
            // With no cached user there is nothing to sign out, so the flow goes straight to
            // login.
            if (usuarioActual != null) {
                auth.signOut()
                SessionPrefs.setKeepSessionEnabled(context, false)
            }
            navController.navigate("login") {
                popUpTo("splash") { inclusive = true }
            }
        }
    }

    // ── UI ────────────────────────────────────────────────
    Box(
        modifier         = Modifier.fillMaxSize().background(BackgroundPrimary),
        contentAlignment = Alignment.Center
    ) {
        // Logo centrado
        Column(
            modifier            = Modifier.fillMaxWidth().alpha(alphaLogo),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // Nombre
            Text(text = "SOLAR", color = AccentOrange, fontWeight = FontWeight.ExtraBold, letterSpacing = 8.sp, style = MaterialTheme.typography.displayLarge)
            Spacer(modifier = Modifier.height(4.dp))
            Text(text = "Tu asistente laboral", color = TextSecondary, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
        }

        // Barra de carga — parte inferior
        Column(
            modifier = Modifier.fillMaxWidth().align(Alignment.BottomCenter).padding(horizontal = 40.dp).padding(bottom = 60.dp) ,
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // The animated value is turned into a whole percent by truncation, for example 0.456
            // shows 45%.
            Text(text = "${(progresoAnimado * 100).toInt()}%", color = AccentAmber, style = MaterialTheme.typography.labelMedium)
            Spacer(modifier = Modifier.height(8.dp))
            LinearProgressIndicator(progress = { progresoAnimado }, modifier = Modifier.fillMaxWidth().height(3.dp), color = AccentOrange, trackColor = BackgroundBorder)
            Spacer(modifier = Modifier.height(10.dp))
            Text(text = "Cargando recursos del sistema", color = TextSecondary, style = MaterialTheme.typography.bodySmall)
        }
    }
}

// Perfil propio: correo coincide y está marcado como usuario Solar o no tiene el campo "rut"
private fun DocumentSnapshot.isSolarUserProfile(email: String): Boolean {
    // A missing document yields null data, which is treated as an empty map, so "rut" counts as
    // absent.
    val data = data ?: emptyMap()
    // Only the argument is trimmed and lowercased; the stored correo is compared as is, so a
    // stored value with uppercase letters never matches.
    val matchesEmail = getString("correo") == email.trim().lowercase(Locale.ROOT)
    val markedAsSolarUser = getBoolean("registroUsuarioSolar") == true
    val newPrivacyProfile = !data.containsKey("rut")
    // Example: correo matches, registroUsuarioSolar is missing and rut is present, giving false;
    // with rut absent it gives true.
    return matchesEmail && (markedAsSolarUser || newPrivacyProfile)
}
