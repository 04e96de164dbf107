/*
 * Runs password recovery against Firebase in two modes chosen by whether a reset-link code is
 * passed in. Without a code, an email form looks the address up in the Firestore "usuarios"
 * collection on the server, decides from the document whether the account counts as registered,
 * may set its registration flag, and only then asks Firebase Auth to send the reset email. With a
 * code, a form collects a 6-digit key twice, confirms it with that code and returns to login. Each
 * form keeps its own remembered state, and the asynchronous Firebase callbacks write to that state
 * to drive spinners, messages and button availability.
 */
package com.example.solarapp.ui.screens.auth

import android.util.Patterns
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Button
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import com.example.solarapp.ui.theme.AccentAmber
import com.example.solarapp.ui.theme.AccentOrange
import com.example.solarapp.ui.theme.StateDanger
import com.example.solarapp.ui.theme.TextOnButton
import com.example.solarapp.ui.theme.TextPrimary
import com.example.solarapp.ui.theme.TextSecondary

@Composable
fun RecuperarClaveScreen(navController: NavHostController, oobCode: String? = null) {
    // Opened from the emailed reset link: its code leads to the new-key form instead.
    if (oobCode != null) {
        // The return stops the email form below from also being composed, so the link form is the
        // only content shown while a code is present.
        NuevaClaveContent(navController, oobCode)
        return
    }

    // Holds the typed address after the normalisation in onValueChange; the same string is
    // normalised again before it is sent to Firestore and Auth.
    var correo by remember { mutableStateOf("") }
    // True from the click until a Firebase callback answers; it disables the button and swaps its
    // label for a spinner, so a second request cannot start while one is pending.
    var cargando by remember { mutableStateOf(false) }
    // An empty string means no banner is shown. It is cleared at the start of each attempt, so an
    // old result never stays next to a new request.
    var mensaje by remember { mutableStateOf("") }
    // Chooses the banner colour: StateDanger when true, AccentAmber when false.
    var mensajeEsError by remember { mutableStateOf(false) }
    // Set only after Auth accepts the reset request; it then removes the send button for the rest
    // of this screen's life.
    var recuperacionEnviada by remember { mutableStateOf(false) }
    // Recomputed on every recomposition from the current text, so it always tracks the field. An
    // empty or blank value fails before the pattern is checked.
    val correoValido = correo.isNotBlank() && Patterns.EMAIL_ADDRESS.matcher(correo).matches()

    val fondoDegradado = Brush.verticalGradient(
        colors = listOf(Color(0xFF0A0C08), Color(0xFF1A1F14), Color(0xFF0D100A))
    )
    val botonDegradado = Brush.horizontalGradient(
        colors = listOf(Color(0xFFD4820A), Color(0xFFE8960C), Color(0xFFB86A08))
    )

    // Setting text and error flag together keeps the banner colour matched to the message it
    // shows.
    fun showMessage(message: String, isError: Boolean) {
        mensaje = message
        mensajeEsError = isError
    }

    Scaffold(containerColor = Color.Transparent) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(fondoDegradado)
                .padding(padding)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 28.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Text(
                    text = "SOLAR",
                    color = Color(0xFFD4820A),
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 8.sp
                )
                Text(
                    text = "RECUPERAR CLAVE DE ACCESO",
                    color = TextSecondary,
                    fontSize = 11.sp,
                    letterSpacing = 2.sp,
                    textAlign = TextAlign.Center
                )

                Spacer(Modifier.height(48.dp))

                Text(
                    text = "Ingresa tu correo electronico registrado y te enviaremos las instrucciones de recuperacion.",
                    color = TextSecondary,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 20.sp,
                    modifier = Modifier.padding(horizontal = 8.dp)
                )

                Spacer(Modifier.height(32.dp))

                Text(
                    text = "CORREO ELECTRONICO",
                    color = TextPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 2.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 6.dp)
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
                        .border(1.dp, Color(0xFF8A7D5A), RoundedCornerShape(6.dp))
                ) {
                    TextField(
                        value = correo,
                        onValueChange = { correo = it.trim().lowercase().take(120) },
                        modifier = Modifier.fillMaxSize(),
                        textStyle = MaterialTheme.typography.labelSmall,
                        placeholder = {
                            Text(
                                text = "correo@dominio.example",
                                color = TextSecondary,
                                fontSize = 13.sp
                            )
                        },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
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
                // Receives whether anything has been typed, whether it passes correoValido, and
                // the text for each of those outcomes.
                EtiquetaValidacion(
                    correo.isNotEmpty(),
                    correoValido,
                    "Correo valido",
                    "Ingresa un correo valido"
                )

                Spacer(Modifier.height(32.dp))

                // Only one banner exists at a time, and it holds the result of the latest attempt.
                if (mensaje.isNotEmpty()) {
                    Text(
                        text = mensaje,
                        color = if (mensajeEsError) StateDanger else AccentAmber,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 18.sp,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 16.dp)
                    )
                }

                // After a successful send, the button is gone but the confirmation banner and the
                // back-to-login link remain.
                if (!recuperacionEnviada) {
                    // The Button inside has transparent containers, so this Box draws the visible
                    // enabled or disabled look. Its condition must stay the same as the Button's
                    // enabled expression.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(54.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(
                                if (correoValido && !cargando) botonDegradado
                                else Brush.horizontalGradient(listOf(Color(0xFF3A3530), Color(0xFF2A2520)))
                            )
                            .border(
                                1.dp,
                                if (correoValido && !cargando) Color(0xFFE8960C) else Color(0xFF4A4540),
                                RoundedCornerShape(6.dp)
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // The click sets cargando before any call is made. It then queries at most
                        // one "usuarios" document whose correo equals the entered address, using
                        // Source.SERVER. With that source, a missing connection ends in the
                        // failure listener instead of being answered from the local cache.
                        Button(
                            onClick = {
                                cargando = true
                                mensaje = ""

                                val emailIngresado = correo.trim().lowercase()
                                val auth = FirebaseAuth.getInstance()
                                val firestore = FirebaseFirestore.getInstance()

                                firestore.collection("usuarios")
                                    .whereEqualTo("correo", emailIngresado)
                                    .limit(1)
                                    .get(Source.SERVER)
                                    .addOnSuccessListener { snapshot ->
                                        val documento = snapshot.documents.firstOrNull()
                                        // When no document matched, this is an empty map, so the
                                        // containsKey checks below stay valid.
                                        val datos = documento?.data.orEmpty()
                                        // An account counts as registered when its document has
                                        // registroUsuarioSolar set to true, or when a document
                                        // exists with the same correo and no "rut" field. For
                                        // example, {correo, registroUsuarioSolar: true} passes,
                                        // {correo} without rut passes, {correo, rut} without the
                                        // flag fails, and no document fails.
                                        val cuentaRegistrada = documento?.getBoolean("registroUsuarioSolar") == true ||
                                            (
                                                documento != null &&
                                                    documento.getString("correo") == emailIngresado &&
                                                    !datos.containsKey("rut")
                                                )

                                        // Rejected accounts get an error banner, and no reset
                                        // email is requested for them.
                                        if (!cuentaRegistrada) {
                                            cargando = false
                                            showMessage(
                                                "Cuenta no registrada. Debes registrarte antes de recuperar clave.",
                                                true
                                            )
                                        } else {
                                            // Perfiles nuevos sin RUT quedan marcados como registrados
                                            if (
                                                documento != null &&
                                                documento.getString("correo") == emailIngresado &&
                                                !datos.containsKey("rut") &&
                                                documento.getBoolean("registroUsuarioSolar") != true
                                            ) {
                                                // The update is started but not awaited, so the
                                                // reset email is sent whether or not it succeeds. A
                                                // later lookup of the same profile still passes
                                                // through the rut-less branch of cuentaRegistrada
                                                // either way.
                                                documento.reference.update("registroUsuarioSolar", true)
                                            }

                                            // On success, the send button is hidden and a
                                            // non-error banner tells the user to check their inbox
                                            // or spam folder.
                                            auth.sendPasswordResetEmail(emailIngresado)
                                                .addOnSuccessListener {
                                                    cargando = false
                                                    recuperacionEnviada = true
                                                    showMessage(
                                                        "Hemos enviado un correo de recuperacion. Revisa tu bandeja de entrada o spam.",
                                                        false
                                                    )
                                                }
                                                .addOnFailureListener {
                                                    // On failure, recuperacionEnviada stays false and
                                                    // cargando returns to false, so the same address can
                                                    // be submitted again.
                                                    cargando = false
                                                    showMessage(
                                                        "No se pudo enviar el correo de recuperacion. Intenta nuevamente.",
                                                        true
                                                    )
                                                }
                                        }
                                    }
                                    .addOnFailureListener {
                                        // Any failure of the lookup, including no server
                                        // connection, ends here. Nothing is sent, and the button
                                        // is re-enabled.
                                        cargando = false
                                        showMessage(
                                            "No se pudo validar la cuenta. Intenta nuevamente.",
                                            true
                                        )
                                    }
                            },
                            modifier = Modifier.fillMaxSize(),
                            enabled = correoValido && !cargando,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color.Transparent,
                                contentColor = TextOnButton,
                                disabledContainerColor = Color.Transparent,
                                disabledContentColor = TextPrimary
                            ),
                            elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp)
                        ) {
                            // The label branch runs only when cargando is false, so its colour in
                            // practice depends only on correoValido.
                            if (cargando) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(22.dp),
                                    color = Color(0xFF1A0F00),
                                    strokeWidth = 2.dp
                                )
                            } else {
                                Text(
                                    text = "RECUPERAR CLAVE",
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Black,
                                    letterSpacing = 0.5.sp,
                                    maxLines = 1,
                                    color = if (correoValido && !cargando) TextOnButton else TextPrimary
                                )
                            }
                        }
                    }
                }

                Spacer(Modifier.height(24.dp))

                // The navigate call adds "login" as a new destination and gives it no popUpTo, so
                // this screen stays below it on the back stack.
                TextButton(
                    onClick = {
                        navController.navigate("login")
                    }
                ) {
                    Text(
                        text = "Volver al inicio de sesion",
                        color = TextSecondary,
                        fontSize = 12.sp
                    )
                }
            }
        }
    }
}

/**
 * New-key form of the reset link: the same 6-digit key typed twice is confirmed with the link's
 * code, then the user goes back to login to enter with it.
 */
@Composable
private fun NuevaClaveContent(navController: NavHostController, oobCode: String) {
    // Holds only strings of up to 6 digits, because the field's onValueChange filter rejects any
    // other edit.
    var clave by remember { mutableStateOf("") }
    var confirmarClave by remember { mutableStateOf("") }
    // Set on submit. It is reset only on failure, because success leaves this screen.
    var cargando by remember { mutableStateOf(false) }
    // Stays empty until a confirmation fails. Because only failures fill it, the banner below
    // always uses the danger colour.
    var mensaje by remember { mutableStateOf("") }
    // Because input is already capped at 6 digits, this is true only for a full 6-digit value. For
    // example, "12345" is false and "123456" is true.
    val claveOk = clave.length == 6 && clave.all { it.isDigit() }
    // Compares the two fields exactly. For example, "123456" against "12345" is false, and two
    // empty fields are false because of the blank check.
    val clavesCoinciden = clave.isNotBlank() && clave == confirmarClave

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF0A0C08), Color(0xFF1A1F14), Color(0xFF0D100A))))
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Text(text = "SOLAR", color = Color(0xFFD4820A), fontSize = 32.sp, fontWeight = FontWeight.Black, letterSpacing = 8.sp)
            Text(text = "NUEVA CLAVE DE ACCESO", color = TextSecondary, fontSize = 11.sp, letterSpacing = 2.sp, textAlign = TextAlign.Center)

            Spacer(Modifier.height(32.dp))

            // The filter checks the whole new value: an edit that would exceed 6 characters, or
            // that contains a non-digit, is dropped and the previous value is kept. For example,
            // pasting "12a4" leaves the field unchanged. Char.isDigit accepts Unicode decimal
            // digits generally.
            CampoRegistro(
                label = "NUEVA CLAVE",
                valor = clave,
                placeholder = "6 digitos numericos",
                onValueChange = { input -> if (input.length <= 6 && input.all { it.isDigit() }) clave = input },
                keyboardType = KeyboardType.NumberPassword,
                esContrasena = true
            )
            // Receives whether the key field has content, whether claveOk holds, and the text for
            // each outcome.
            EtiquetaValidacion(clave.isNotEmpty(), claveOk, "Formato correcto: 6 digitos", "La clave debe tener exactamente 6 digitos")

            Spacer(Modifier.height(8.dp))

            // Uses the same digit filter as the first field. Whether the two fields match is
            // judged only by clavesCoinciden.
            CampoRegistro(
                label = "CONFIRMAR CLAVE",
                valor = confirmarClave,
                placeholder = "Repite tu clave",
                onValueChange = { input -> if (input.length <= 6 && input.all { it.isDigit() }) confirmarClave = input },
                keyboardType = KeyboardType.NumberPassword,
                esContrasena = true
            )
            // The match state is computed from both fields, so it changes when either field is
            // edited.
            EtiquetaValidacion(confirmarClave.isNotEmpty(), clavesCoinciden, "Claves coinciden", "Las claves no coinciden")

            if (mensaje.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                Text(text = mensaje, color = StateDanger, fontSize = 12.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
            }

            Spacer(Modifier.height(28.dp))

            // The button is enabled only when the key has the right format, both fields match and
            // no request is pending.
            SolarPrimaryButton(
                text = "GUARDAR NUEVA CLAVE",
                enabled = claveOk && clavesCoinciden && !cargando,
                loading = cargando,
                gradient = Brush.horizontalGradient(listOf(Color(0xFFD4820A), Color(0xFFE8960C), Color(0xFFB86A08))),
                onClick = {
                    cargando = true
                    mensaje = ""
                    FirebaseAuth.getInstance().confirmPasswordReset(oobCode, clave)
                        .addOnSuccessListener {
                            // Login is opened with the recovery destination and everything above
                            // it removed from the back stack. The string given to popUpTo must be
                            // the route pattern under which this screen was registered, or nothing
                            // is popped.
                            navController.navigate("login") {
                                popUpTo("recuperar_clave?oobCode={oobCode}") { inclusive = true }
                            }
                        }
                        .addOnFailureListener {
                            // Any failure of confirmPasswordReset shows the same message about an
                            // invalid or expired link. The typed keys are kept, so the user can
                            // try again with the same values.
                            cargando = false
                            mensaje = "El enlace de recuperacion no es valido o ya expiro. Solicita uno nuevo."
                        }
                }
            )
        }
    }
}
