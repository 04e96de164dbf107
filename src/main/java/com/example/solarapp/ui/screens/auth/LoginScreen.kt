/*
 * Renders an email and six-digit PIN sign-in form and runs a staged sign-in. The stages are a
 * local connectivity check, a Firestore lookup of the email in "usuarios", Firebase Auth sign-in,
 * a reload to read the email-verified flag, and a check of the profile document stored under the
 * user's uid before navigating to "panel". The composable keeps all form state in remembered
 * variables and passes setter lambdas to the private helpers, so every asynchronous callback
 * writes back into that same state. Every rejection goes through rejectLogin, which logs the
 * attempt and stops the spinner; an unverified account also reveals a button that resends the
 * verification link. The RUT helpers near the end are not used by the login flow in this file.
 */
package com.example.solarapp.ui.screens.auth

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Patterns
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.solarapp.data.SessionPrefs
import com.example.solarapp.data.SolarTurnoCloudSync
import com.example.solarapp.ui.theme.AccentAmber
import com.example.solarapp.ui.theme.AccentOrange
import com.example.solarapp.ui.theme.BackgroundSurface
import com.example.solarapp.ui.theme.StateDanger
import com.example.solarapp.ui.theme.StateSuccess
import com.example.solarapp.ui.theme.TextOnButton
import com.example.solarapp.ui.theme.TextPrimary
import com.example.solarapp.ui.theme.TextSecondary
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore

@Composable
fun LoginScreen(navController: NavHostController) {
    // The context is used for the SharedPreferences log, the connectivity check and the
    // SessionPrefs calls, including those made later from Firebase callbacks.
    val context = LocalContext.current
    val auth = remember { FirebaseAuth.getInstance() }
    var correo by remember { mutableStateOf("") }
    var contrasena by remember { mutableStateOf("") }
    // Both validity flags have three states: null means the field is empty and no hint line is
    // shown, while true or false chooses the green or red hint text.
    var correoValido by remember { mutableStateOf<Boolean?>(null) }
    var contrasenaValida by remember { mutableStateOf<Boolean?>(null) }
    var passwordVisible by remember { mutableStateOf(false) }
    // Starts from the stored preference. Ticking the box changes only this local value; it is
    // saved by grantPanelAccess on a successful entry, or forced to false by clearAutoAccess.
    var mantenerSesion by remember { mutableStateOf(SessionPrefs.keepSessionEnabled(context)) }
    var cargando by remember { mutableStateOf(false) }
    // An empty message hides the message line. mensajeEsError picks red or amber, and it is set to
    // false only after a verification link has been resent successfully.
    var mensajeError by remember { mutableStateOf("") }
    var mensajeEsError by remember { mutableStateOf(true) }
    // Set to true only through rejectUnverifiedLogin. Any edit to either field sets it back to
    // false, which hides the resend button.
    var cuentaPendienteValidacion by remember { mutableStateOf(false) }
    var reenviandoValidacion by remember { mutableStateOf(false) }

    // Requires both fields to be valid and no request in flight. Because cargando disables the
    // button, a second tap cannot start a parallel request chain. For example, a valid email with
    // "12345" gives contrasenaValida false, so the button stays disabled.
    val formularioValido = correoValido == true && contrasenaValida == true && !cargando
    val fondoDegradado = Brush.verticalGradient(
        listOf(Color(0xFF0A0C08), Color(0xFF1A1F14), Color(0xFF0D100A))
    )
    val botonDegradado = Brush.horizontalGradient(
        listOf(Color(0xFFD4820A), Color(0xFFE8960C), Color(0xFFB86A08))
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(fondoDegradado),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Spacer(modifier = Modifier.height(60.dp))

            Text(
                text = "SOLAR",
                color = Color(0xFFD4820A),
                fontSize = 42.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 6.sp
            )

            Spacer(modifier = Modifier.height(8.dp))

            Text(
                text = "Tu asistente en ruta",
                color = TextSecondary,
                fontSize = 11.sp,
                letterSpacing = 1.sp,
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.height(40.dp))

            Text(
                text = "CORREO ELECTRONICO",
                color = TextPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 2.sp,
                modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp)
            )

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(
                        Brush.horizontalGradient(
                            listOf(Color(0xFFCFC4A0), Color(0xFFBFB490))
                        )
                    )
                    .border(
                        1.dp,
                        Color(0xFF8A7D5A),
                        RoundedCornerShape(6.dp)
                    )
            ) {
                TextField(
                    value = correo,
                    onValueChange = { nuevo ->
                        correo = nuevo.trim().lowercase()
                        cuentaPendienteValidacion = false
                        mensajeEsError = true
                        mensajeError = ""
                        correoValido = if (correo.isNotEmpty()) {
                            // Android's Patterns.EMAIL_ADDRESS must match the whole string. For
                            // example, "ana@" gives false and shows "Correo no valido".
                            Patterns.EMAIL_ADDRESS.matcher(correo).matches()
                        } else {
                            null
                        }
                    },
                    textStyle = MaterialTheme.typography.labelSmall,
                    placeholder = {
                        Text("Ingresa tu correo", color = TextSecondary, fontSize = 12.sp)
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    singleLine = true,
                    modifier = Modifier.fillMaxSize(),
                    colors = TextFieldDefaults.colors(
                        focusedTextColor = Color(0xFF1A140A),
                        unfocusedTextColor = Color(0xFF1A140A),
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                        cursorColor = AccentOrange
                    )
                )
            }

            if (correoValido != null) {
                Text(
                    text = if (correoValido == true) "Correo valido" else "Correo no valido",
                    color = if (correoValido == true) StateSuccess else StateDanger,
                    fontSize = 12.sp,
                    modifier = Modifier.fillMaxWidth().padding(start = 4.dp, top = 4.dp)
                )
            }

            Spacer(modifier = Modifier.height(20.dp))
            Text(
                text = "CONTRASENA",
                color = TextPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 2.sp,
                modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp)
            )

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(
                        Brush.horizontalGradient(
                            listOf(Color(0xFFCFC4A0), Color(0xFFBFB490))
                        )
                    )
                    .border(
                        1.dp,
                        Color(0xFF8A7D5A),
                        RoundedCornerShape(6.dp)
                    )
            ) {
                TextField(
                    value = contrasena,
                    onValueChange = { nuevo ->
                        // Only up to six digits are accepted
                        if (nuevo.length <= 6 && nuevo.all { it.isDigit() }) {
                            contrasena = nuevo
                            cuentaPendienteValidacion = false
                            mensajeEsError = true
                            mensajeError = ""
                            // An empty field gives null (no hint), "123" gives false and "123456"
                            // gives true.
                            contrasenaValida = if (nuevo.isNotEmpty()) nuevo.length == 6 else null
                        }
                    },
                    textStyle = MaterialTheme.typography.labelSmall,
                    placeholder = {
                        Text("Clave de 6 digitos", color = TextSecondary, fontSize = 12.sp)
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true,
                    visualTransformation = if (passwordVisible) {
                        VisualTransformation.None
                    } else {
                        PasswordVisualTransformation()
                    },
                    trailingIcon = {
                        IconButton(onClick = { passwordVisible = !passwordVisible }) {
                            Text(
                                text = if (passwordVisible) "OCULTAR" else "VER",
                                color = AccentOrange,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    colors = TextFieldDefaults.colors(
                        focusedTextColor = Color(0xFF1A140A),
                        unfocusedTextColor = Color(0xFF1A140A),
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                        cursorColor = AccentOrange
                    )
                )
            }

            if (contrasenaValida != null) {
                Text(
                    text = if (contrasenaValida == true) {
                        "Formato correcto: 6 digitos"
                    } else {
                        "Debe tener 6 digitos"
                    },
                    color = if (contrasenaValida == true) StateSuccess else StateDanger,
                    fontSize = 12.sp,
                    modifier = Modifier.fillMaxWidth().padding(start = 4.dp, top = 4.dp)
                )
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Checkbox(
                    checked = mantenerSesion,
                    onCheckedChange = { mantenerSesion = it },
                    colors = CheckboxDefaults.colors(
                        checkedColor = AccentOrange,
                        uncheckedColor = TextSecondary,
                        checkmarkColor = Color(0xFF1A0F00)
                    )
                )
                Text("Mantener sesion iniciada", color = TextSecondary, fontSize = 13.sp)
            }

            if (mensajeError.isNotEmpty()) {
                Text(
                    mensajeError,
                    color = if (mensajeEsError) StateDanger else AccentAmber,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(vertical = 8.dp),
                    textAlign = TextAlign.Center
                )
            }

            // Shown only after an unverified rejection. The button signs in with whatever the
            // fields hold at the moment it is tapped.
            if (cuentaPendienteValidacion) {
                Button(
                    onClick = {
                        val email = correo.trim().lowercase()
                        if (email.isBlank() || contrasena.isBlank()) {
                            mensajeEsError = true
                            mensajeError = "Ingresa correo y clave para reenviar el link."
                            return@Button
                        }
                        reenviandoValidacion = true
                        mensajeError = ""
                        mensajeEsError = true
                        // Signs in temporarily to resend the verification link, then signs out again
                        auth.signInWithEmailAndPassword(email, contrasena)
                            .addOnSuccessListener {
                                // A successful sign-in that leaves no current user stops the
                                // resend with a retry message.
                                val usuarioReenvio = auth.currentUser
                                if (usuarioReenvio == null) {
                                    reenviandoValidacion = false
                                    mensajeEsError = true
                                    mensajeError = "No se pudo preparar el reenvio. Intenta nuevamente."
                                    return@addOnSuccessListener
                                }
                                // Both outcomes of sendEmailVerification call clearAutoAccess, so
                                // the temporary session ends and keep-session is switched off
                                // before the result message appears.
                                usuarioReenvio.sendEmailVerification()
                                    .addOnSuccessListener {
                                        reenviandoValidacion = false
                                        clearAutoAccess(auth, context)
                                        mensajeEsError = false
                                        mensajeError = "Enviamos un nuevo link de validacion a tu correo."
                                    }
                                    .addOnFailureListener {
                                        reenviandoValidacion = false
                                        clearAutoAccess(auth, context)
                                        mensajeEsError = true
                                        mensajeError = "No se pudo reenviar el link. Intenta nuevamente."
                                    }
                            }
                            .addOnFailureListener {
                                // In the resend path, any failure of the temporary sign-in is
                                // reported as wrong credentials, whatever the exception was.
                                reenviandoValidacion = false
                                clearAutoAccess(auth, context)
                                mensajeEsError = true
                                mensajeError = "Correo o contrasena incorrectos."
                            }
                    },
                    enabled = !reenviandoValidacion,
                    shape = RoundedCornerShape(6.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = BackgroundSurface,
                        contentColor = TextPrimary
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(46.dp)
                ) {
                    // The spinner replaces the label while resending, and enabled =
                    // !reenviandoValidacion blocks repeat taps until a callback resets the flag.
                    if (reenviandoValidacion) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = AccentOrange,
                            strokeWidth = 2.dp
                        )
                    } else {
                        Text(
                            "REENVIAR LINK DE VALIDACION",
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Black,
                            maxLines = 1
                        )
                    }
                }
                Spacer(modifier = Modifier.height(12.dp))
            }

            Spacer(modifier = Modifier.height(28.dp))

            // Button takes a single container Color, so this Box draws the gradient and the border
            // while the Button inside stays transparent. Both switch between the amber and grey
            // styles with formularioValido.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(
                        if (formularioValido) {
                            botonDegradado
                        } else {
                            Brush.horizontalGradient(
                                listOf(Color(0xFF3A3530), Color(0xFF2A2520))
                            )
                        }
                    )
                    .border(
                        1.dp,
                        if (formularioValido) Color(0xFFE8960C) else Color(0xFF4A4540),
                        RoundedCornerShape(6.dp)
                    ),
                contentAlignment = Alignment.Center
            ) {
                Button(
                    onClick = {
                        cargando = true
                        mensajeError = ""
                        val email = correo.trim().lowercase()

                        if (!hasInternetConnection(context)) {
                            rejectLogin(
                                context = context,
                                cargando = { cargando = it },
                                mensajeEsError = { mensajeEsError = it },
                                mensajeError = { mensajeError = it },
                                email = email,
                                reason = "sin_conexion",
                                message = "Sin conexion. Verifica tu internet e intenta nuevamente."
                            )
                            return@Button
                        }

                        // The account must be registered in Firestore before signing in
                        FirebaseFirestore.getInstance()
                            .collection("usuarios")
                            .whereEqualTo("correo", email)
                            .limit(1)
                            .get()
                            .addOnSuccessListener { documentos ->
                                if (documentos.isEmpty) {
                                    rejectLogin(
                                        context = context,
                                        cargando = { cargando = it },
                                        mensajeEsError = { mensajeEsError = it },
                                        mensajeError = { mensajeError = it },
                                        email = email,
                                        reason = "cuenta_no_registrada",
                                        message = "Cuenta no registrada. Debes registrarte antes de ingresar."
                                    )
                                    return@addOnSuccessListener
                                }

                                // Signs in with the normalized email and the raw PIN. On success,
                                // the verification checks in openPanelAfterVerified decide whether
                                // access is granted.
                                auth.signInWithEmailAndPassword(email, contrasena)
                                    .addOnSuccessListener {
                                        openPanelAfterVerified(
                                            auth = auth,
                                            context = context,
                                            cargando = { cargando = it },
                                            mensajeEsError = { mensajeEsError = it },
                                            mensajeError = { mensajeError = it },
                                            mantenerSesion = { mantenerSesion },
                                            navController = navController,
                                            cuentaPendienteValidacion = { cuentaPendienteValidacion = it },
                                            emailForLog = email
                                        )
                                    }
                                    .addOnFailureListener { exception ->
                                        val reason = when {
                                            isNetworkFailure(exception) -> "sin_conexion"
                                            exception is FirebaseAuthInvalidUserException -> "cuenta_no_registrada"
                                            exception is FirebaseAuthInvalidCredentialsException -> "credenciales_invalidas"
                                            else -> "servicio_temporal"
                                        }
                                        // Each reason code maps to exactly one user message, so
                                        // the logged reason and the shown text always agree.
                                        rejectLogin(
                                            context = context,
                                            cargando = { cargando = it },
                                            mensajeEsError = { mensajeEsError = it },
                                            mensajeError = { mensajeError = it },
                                            email = email,
                                            reason = reason,
                                            message = when (reason) {
                                                "sin_conexion" -> "Sin conexion. Verifica tu internet e intenta nuevamente."
                                                "cuenta_no_registrada" -> "Cuenta no registrada. Debes registrarte antes de ingresar."
                                                "credenciales_invalidas" -> "Correo o contrasena incorrectos."
                                                else -> "Servicio temporalmente no disponible. Intenta nuevamente."
                                            }
                                        )
                                    }
                            }
                            .addOnFailureListener { exception ->
                                val reason = if (isNetworkFailure(exception)) "sin_conexion" else "validacion_usuario_fallo"
                                // A failed Firestore query gets the offline message only when its
                                // text looks like a network error; otherwise it is logged as
                                // "validacion_usuario_fallo".
                                rejectLogin(
                                    context = context,
                                    cargando = { cargando = it },
                                    mensajeEsError = { mensajeEsError = it },
                                    mensajeError = { mensajeError = it },
                                    email = email,
                                    reason = reason,
                                    message = if (reason == "sin_conexion") {
                                        "Sin conexion. Verifica tu internet e intenta nuevamente."
                                    } else {
                                        "No se pudo validar la cuenta. Intenta nuevamente."
                                    }
                                )
                            }
                    },
                    enabled = formularioValido,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.Transparent,
                        contentColor = TextOnButton,
                        disabledContainerColor = Color.Transparent,
                        disabledContentColor = TextPrimary
                    ),
                    elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp),
                    modifier = Modifier.fillMaxSize()
                ) {
                    // On the navigation path cargando is never reset, so the spinner stays visible
                    // until the panel replaces this screen.
                    if (cargando) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(22.dp),
                            color = Color(0xFF1A0F00),
                            strokeWidth = 2.dp
                        )
                    } else {
                        Text(
                            "ENTRAR AL SISTEMA",
                            color = if (formularioValido) TextOnButton else TextPrimary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Black,
                            letterSpacing = 0.5.sp,
                            maxLines = 1
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(20.dp))
            // Navigates without popUpTo, so Back returns to this form.
            TextButton(onClick = { navController.navigate("recuperar_clave") }) {
                Text("Olvide mi contrasena", color = AccentOrange, fontSize = 13.sp)
            }

            Spacer(modifier = Modifier.height(12.dp))

            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text("No tienes cuenta? ", color = TextSecondary, fontSize = 13.sp)
                // Opens the "registro" route and keeps this screen on the back stack.
                TextButton(
                    onClick = { navController.navigate("registro") },
                    contentPadding = PaddingValues(0.dp)
                ) {
                    Text("Registrate aqui", color = AccentAmber, fontWeight = FontWeight.Bold)
                }
            }

            Spacer(modifier = Modifier.height(60.dp))
        }
    }
}

/**
 * Common exit for a failed attempt. It records the reason code, then clears the spinner, selects
 * the red colour and shows the message. The setters are lambdas over the screen's state, so
 * Firebase callbacks can call this after the click handler has returned.
 */
private fun rejectLogin(
    context: Context,
    cargando: (Boolean) -> Unit,
    mensajeEsError: (Boolean) -> Unit,
    mensajeError: (String) -> Unit,
    email: String,
    reason: String,
    message: String
) {
    recordFailedLoginAttempt(context = context, email = email, reason = reason)
    cargando(false)
    mensajeEsError(true)
    mensajeError(message)
}

/**
 * Same as rejectLogin, except that it first raises cuentaPendienteValidacion so the resend button
 * appears together with the message.
 */
private fun rejectUnverifiedLogin(
    cuentaPendienteValidacion: (Boolean) -> Unit,
    context: Context,
    cargando: (Boolean) -> Unit,
    mensajeEsError: (Boolean) -> Unit,
    mensajeError: (String) -> Unit,
    email: String,
    reason: String,
    message: String
) {
    cuentaPendienteValidacion(true)
    rejectLogin(
        context = context,
        cargando = cargando,
        mensajeEsError = mensajeEsError,
        mensajeError = mensajeError,
        email = email,
        reason = reason,
        message = message
    )
}

/**
 * Used whenever Auth sign-in succeeded but access is refused or a resend has finished. It leaves
 * neither a signed-in Firebase user nor an enabled keep-session setting behind.
 */
private fun clearAutoAccess(auth: FirebaseAuth, context: Context) {
    auth.signOut()
    SessionPrefs.setKeepSessionEnabled(context, false)
}

/**
 * Final step of a successful login. It stores the checkbox choice, keeps the spinner on while
 * SolarTurnoCloudSync.restoreCurrentUser runs, and navigates only if that callback reports true.
 */
private fun grantPanelAccess(
    context: Context,
    mantenerSesion: Boolean,
    cargando: (Boolean) -> Unit,
    navController: NavHostController,
    mensajeEsError: (Boolean) -> Unit,
    mensajeError: (String) -> Unit
) {
    SessionPrefs.setKeepSessionEnabled(context, mantenerSesion)
    cargando(true)
    SolarTurnoCloudSync.restoreCurrentUser(context) { restored ->
        if (restored) {
            navController.navigate("panel") {
                // Removing "login" inclusively from the back stack means Back from the panel does
                // not return to the sign-in form.
                popUpTo("login") { inclusive = true }
            }
        } else {
            // If the restore fails, the user stays on the login form with an error that invites a
            // retry.
            cargando(false)
            mensajeEsError(true)
            mensajeError("No pudimos recuperar tus registros. Revisa tu conexion e intenta nuevamente.")
        }
    }
}

/**
 * Decides after Auth sign-in whether the user may enter. Access needs two things: a verified email
 * in Firebase Auth, and a profile under the uid that is marked emailVerificado. An unmarked
 * profile is upgraded only when isSolarUserProfile accepts it. mantenerSesion is a getter, so the
 * checkbox is read when access is granted and reflects any change made while the requests were
 * running.
 */
private fun openPanelAfterVerified(
    auth: FirebaseAuth,
    context: Context,
    cargando: (Boolean) -> Unit,
    mensajeEsError: (Boolean) -> Unit,
    mensajeError: (String) -> Unit,
    mantenerSesion: () -> Boolean,
    navController: NavHostController,
    cuentaPendienteValidacion: (Boolean) -> Unit,
    emailForLog: String
) {
    val usuario = auth.currentUser
    // With no current user there is nothing to sign out, so only the rejection is issued.
    if (usuario == null) {
        rejectLogin(context, cargando, mensajeEsError, mensajeError, emailForLog, "sesion_no_disponible", "Sesion no disponible. Ingresa con correo y clave.")
        return
    }

    // Reload so that the email verification flag is current
    usuario.reload().addOnCompleteListener { reloadTask ->
        if (!reloadTask.isSuccessful) {
            // If the reload fails, the attempt is rejected and the session is cleared, because the
            // verified flag cannot be trusted to be current.
            rejectLogin(
                context,
                cargando,
                mensajeEsError,
                mensajeError,
                emailForLog,
                "firebase_reload_fallo",
                "No se pudo validar la sesion. Intenta nuevamente."
            )
            clearAutoAccess(auth, context)
            return@addOnCompleteListener
        }

        // This reads the user again after the reload; a null user counts as unverified.
        val verified = auth.currentUser?.isEmailVerified == true
        if (!verified) {
            // The session is signed out before the rejection, so an account with an unverified
            // email never stays signed in. The rejection also reveals the resend button.
            clearAutoAccess(auth, context)
            rejectUnverifiedLogin(
                cuentaPendienteValidacion,
                context,
                cargando,
                mensajeEsError,
                mensajeError,
                emailForLog,
                "correo_no_verificado",
                "Cuenta no verificada. Revisa tu correo o reenvia el link de validacion."
            )
            return@addOnCompleteListener
        }

        // The profile is read by uid, separately from the earlier query by correo. An account can
        // pass that query yet have no document here, which ends in the unverified rejection below.
        FirebaseFirestore.getInstance()
            .collection("usuarios")
            .document(usuario.uid)
            .get()
            .addOnSuccessListener { perfil ->
                val appVerified = perfil.exists() && perfil.getBoolean("emailVerificado") == true
                // Fast path: the document exists and emailVerificado is exactly true. A missing or
                // false field falls through to the branches below.
                if (appVerified) {
                    grantPanelAccess(
                        context = context,
                        mantenerSesion = mantenerSesion(),
                        cargando = cargando,
                        navController = navController,
                        mensajeEsError = mensajeEsError,
                        mensajeError = mensajeError
                    )
                    return@addOnSuccessListener
                }

                if (perfil.exists()) {
                    // A profile that is not yet marked is upgraded only when isSolarUserProfile
                    // accepts it; otherwise the attempt is rejected with reason
                    // "correo_no_validado_app".
                    if (!isSolarUserProfile(perfil, emailForLog)) {
                        clearAutoAccess(auth, context)
                        rejectUnverifiedLogin(
                            cuentaPendienteValidacion,
                            context,
                            cargando,
                            mensajeEsError,
                            mensajeError,
                            emailForLog,
                            "correo_no_validado_app",
                            "Cuenta no validada. Revisa tu correo o reenvia el link de validacion."
                        )
                        return@addOnSuccessListener
                    }

                    // Mark the profile as verified now that Firebase confirms the email
                    perfil.reference.update(
                        "emailVerificado", true,
                        "registroUsuarioSolar", true
                    )
                        .addOnSuccessListener {
                            // Access is granted only after both fields are written, so the next
                            // login takes the fast path above.
                            grantPanelAccess(
                                context = context,
                                mantenerSesion = mantenerSesion(),
                                cargando = cargando,
                                navController = navController,
                                mensajeEsError = mensajeEsError,
                                mensajeError = mensajeError
                            )
                        }
                        .addOnFailureListener {
                            // If the write fails, the session is signed out and the user is told
                            // that verification succeeded but the account could not be updated.
                            clearAutoAccess(auth, context)
                            rejectLogin(
                                context,
                                cargando,
                                mensajeEsError,
                                mensajeError,
                                emailForLog,
                                "sincronizacion_validacion_fallo",
                                "Tu correo fue validado, pero no pudimos actualizar la cuenta. Intenta nuevamente."
                            )
                        }
                    return@addOnSuccessListener
                }

                // When no profile exists for the uid, the attempt is treated like a rejected
                // profile, with the same reason and message.
                clearAutoAccess(auth, context)
                rejectUnverifiedLogin(
                    cuentaPendienteValidacion,
                    context,
                    cargando,
                    mensajeEsError,
                    mensajeError,
                    emailForLog,
                    "correo_no_validado_app",
                    "Cuenta no validada. Revisa tu correo o reenvia el link de validacion."
                )
            }
            .addOnFailureListener {
                // If the profile read fails, the session is signed out and a generic validation
                // failure is shown; this path does not check for network errors.
                clearAutoAccess(auth, context)
                rejectLogin(
                    context,
                    cargando,
                    mensajeEsError,
                    mensajeError,
                    emailForLog,
                    "validacion_usuario_fallo",
                    "No se pudo validar la cuenta. Intenta nuevamente."
                )
            }
    }
}

// Checks the RUT verifier digit using the modulo 11 algorithm
fun validarRut(rutSinFormato: String): Boolean {
    // The length check runs on the raw input, before normalization. For example, "1-" passes here
    // but normalizes to "1": the body is empty, so suma is 0, 11 − 0 = 11 gives '0', and '1' ≠ '0'
    // returns false.
    if (rutSinFormato.length < 2) return false

    return try {
        // Normalization removes dots, hyphens and spaces and keeps at most nine characters, so
        // "12.345.678-5" reaches the check as "123456785".
        val rutLimpio = normalizarRutInput(rutSinFormato)
        val cuerpo = rutLimpio.dropLast(1)
        // The check digit is lowercased, so a normalized 'K' becomes 'k' and can match the 'k'
        // branch below.
        val dv = rutLimpio.last().lowercaseChar()
        var suma = 0
        var M = 2

        // Weights 2 to 7 repeat from the rightmost digit of the body. For "124" the body is "12",
        // reversed "21": 2×2 + 1×3 = 7, then 11 − 7 = 4, which gives '4' and returns true. "123"
        // returns false.
        for (digito in cuerpo.reversed()) {
            // A 'K' inside the body makes digitToInt throw; the catch below turns that into false.
            suma += digito.digitToInt() * M
            M = if (M == 7) 2 else M + 1
        }

        // Because suma % 11 lies between 0 and 10, restoCalculado lies between 1 and 11. 11 maps
        // to '0', 10 maps to 'k', and 1 to 9 map to their digit characters.
        val restoCalculado = 11 - (suma % 11)
        val dvCalculado = when (restoCalculado) {
            11 -> '0'
            10 -> 'k'
            else -> ('0' + restoCalculado)
        }

        dv == dvCalculado
    } catch (e: Exception) {
        false
    }
}

/**
 * Uppercasing first lets a typed "k" survive the filter as 'K'. Every other non-digit is removed,
 * and characters beyond the ninth are dropped.
 */
fun normalizarRutInput(valor: String): String {
    return valor
        .trim()
        .uppercase()
        .filter { it.isDigit() || it == 'K' }
        .take(9)
}

// Digits only, with an optional 'K' allowed solely as the last character
fun esRutInputPermitido(valor: String): Boolean {
    // An empty string is allowed. Only an uppercase 'K' in the last position passes, so
    // "12345678K" is accepted while "1234K678" and "12345678k" are not.
    return valor.length <= 9 && valor.withIndex().all { (index, caracter) ->
        caracter.isDigit() || (caracter == 'K' && index == valor.lastIndex)
    }
}

/**
 * Returns false if the connectivity service, the active network or its capabilities are missing.
 * Otherwise it reports whether the active network declares NET_CAPABILITY_INTERNET, without making
 * any request.
 */
private fun hasInternetConnection(context: Context): Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
    val network = connectivityManager.activeNetwork ?: return false
    val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}

// Keeps only the 50 most recent failed attempts
private fun recordFailedLoginAttempt(context: Context, email: String, reason: String) {
    // The log lives in the private "solar_security_events" file under "failed_login_attempts", as
    // one newline-joined string of "timestamp|email|reason" lines.
    val prefs = context.getSharedPreferences("solar_security_events", Context.MODE_PRIVATE)
    val current = prefs.getString("failed_login_attempts", "") ?: ""
    val timestamp = System.currentTimeMillis()
    // The email is trimmed, lowercased and cut to 120 characters before it is stored.
    val safeEmail = email.trim().lowercase().take(120)
    val event = "$timestamp|$safeEmail|$reason"
    // Blank lines are dropped, which covers the first write, where "" splits into one empty line.
    // The new event is then appended, and takeLast(50) discards the oldest: a 51st event removes
    // the first.
    val updated = (current.lines().filter { it.isNotBlank() } + event)
        .takeLast(50)
        .joinToString("\n")
    // apply commits the edit in memory at once and writes it to disk in the background.
    prefs.edit().putString("failed_login_attempts", updated).apply()
}

private fun isNetworkFailure(exception: Exception): Boolean {
    // Classification is purely textual. The exception's simple class name and its message are
    // lowercased and searched for four phrases, so any exception whose message contains "timeout"
    // counts as a network failure.
    val text = "${exception.javaClass.simpleName} ${exception.message.orEmpty()}".lowercase()
    return text.contains("network") || text.contains("timeout") || text.contains("unreachable") || text.contains("unable to resolve host")
}

private fun isSolarUserProfile(document: DocumentSnapshot, email: String): Boolean {
    val data = document.data.orEmpty()
    val emailDocumento = document.getString("correo")
    // A profile counts as created by this app if registroUsuarioSolar is exactly true, or if it
    // has no "rut" key at all. A document with "rut" but without the flag fails, and correo must
    // also equal the normalized email exactly.
    val esPerfilApp = document.getBoolean("registroUsuarioSolar") == true || !data.containsKey("rut")
    return emailDocumento == email.trim().lowercase() && esPerfilApp
}
