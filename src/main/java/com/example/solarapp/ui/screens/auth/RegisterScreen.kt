/*
 * Builds the sign-up screen, where the user enters a name, a country, a phone, an email and a
 * six-digit numeric key. Each edit is filtered as it is typed and then checked again by derived
 * flags that turn the submit button on or off. Submitting creates a Firebase Auth account, then
 * writes a profile document under usuarios/<uid> with the chosen country's locale and currency,
 * then sends a verification email. Each step starts only from the previous step's success
 * listener. Once the account exists, the screen switches to a panel that can resend the email or
 * sign out and return to login, built from the field, button and status-line composables defined
 * below.
 */
package com.example.solarapp.ui.screens.auth

import android.util.Patterns
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.solarapp.data.model.CountryConfig
import com.example.solarapp.data.reportes.CountryConfigCatalog
import com.example.solarapp.ui.theme.AccentAmber
import com.example.solarapp.ui.theme.AccentOrange
import com.example.solarapp.ui.theme.BackgroundSurface
import com.example.solarapp.ui.theme.StateDanger
import com.example.solarapp.ui.theme.StateSuccess
import com.example.solarapp.ui.theme.TextOnButton
import com.example.solarapp.ui.theme.TextPrimary
import com.example.solarapp.ui.theme.TextSecondary
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.firestore.FirebaseFirestore

/**
 * Every value is held with remember rather than rememberSaveable, so it survives recomposition but
 * is reset whenever the composition is recreated, for example when the activity is recreated.
 */
@Composable
fun RegisterScreen(navController: NavHostController) {
    var nombre by remember { mutableStateOf("") }
    var telefono by remember { mutableStateOf("") }
    var correo by remember { mutableStateOf("") }
    var confirmarCorreo by remember { mutableStateOf("") }
    var clave by remember { mutableStateOf("") }
    var confirmarClave by remember { mutableStateOf("") }
    // Starts as null and is only ever replaced by a non-null choice from the dropdown, so once a
    // country is picked it cannot go back to null.
    var countryConfig by remember { mutableStateOf<CountryConfig?>(null) }

    // Set to true at submit and back to false in every terminal listener. Because formularioValido
    // includes !cargando, the submit button stays disabled while a request is in flight.
    var cargando by remember { mutableStateOf(false) }
    // Picks the branch of the when below. It becomes true once sendEmailVerification finishes,
    // whether that succeeded or failed. It stays false if account creation or the document write
    // fails.
    var registroCompletado by remember { mutableStateOf(false) }
    // Shown by the form branch while registration is pending, and by the block after the when once
    // registroCompletado is true. It is cleared at the start of each submit and each resend.
    var mensajeError by remember { mutableStateOf("") }
    // Only the resend success listener sets this text, and only the completed panel shows it.
    var mensajeInfo by remember { mutableStateOf("") }

    // remember keeps the same instance references across recompositions instead of fetching them
    // on every recomposition.
    val auth = remember { FirebaseAuth.getInstance() }
    val db = remember { FirebaseFirestore.getInstance() }

    // correo is already trimmed and lowercased by its onValueChange, so the pattern is matched
    // against the normalised text.
    val correoOk = correo.isNotBlank() && Patterns.EMAIL_ADDRESS.matcher(correo).matches()
    val correosCoinciden = correo.isNotBlank() && correo == confirmarCorreo
    // The input filter already blocks non-digits and anything longer than six, so in practice
    // length decides. For example, "12345" gives false and "123456" gives true.
    val claveOk = clave.length == 6 && clave.all { it.isDigit() }
    // Compares the raw keys. With clave "123456" and confirmarClave "12345" this is false until
    // the sixth digit is typed.
    val clavesCoinciden = clave.isNotBlank() && clave == confirmarClave

    // The submit button uses this as its enabled flag. Every condition must hold at the moment of
    // recomposition, so any edit that breaks one condition disables the button again.
    val formularioValido =
        nombre.isNotBlank() &&
                telefono.isNotBlank() &&
                countryConfig != null &&
                correoOk &&
                correosCoinciden &&
                claveOk &&
                clavesCoinciden &&
                !cargando

    val degradadoFondo = Brush.verticalGradient(
        colors = listOf(
            Color(0xFF0A0C08),
            Color(0xFF1A1F14),
            Color(0xFF0D100A)
        )
    )

    val degradadoBoton = Brush.horizontalGradient(
        colors = listOf(
            Color(0xFFD4820A),
            Color(0xFFE8960C),
            Color(0xFFB86A08)
        )
    )

    // Signs out first because createUserWithEmailAndPassword leaves the new user signed in.
    // popUpTo("registro") with inclusive removes this screen from the back stack, so pressing back
    // on login does not return here.
    fun volverAlLogin() {
        auth.signOut()
        navController.navigate("login") {
            popUpTo("registro") { inclusive = true }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(degradadoFondo)
    ) {
        // verticalScroll lets the form move when the keyboard or a small screen leaves too little
        // height. The padding comes after the scroll modifier, so it applies inside the scrolled
        // content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(50.dp))

            Text(
                text = "SOLAR",
                color = Color(0xFFD4820A),
                fontSize = 32.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 8.sp
            )

            // The header follows registroCompletado, matching the branch chosen in the when below.
            Text(
                text = if (registroCompletado) "VALIDA TU CUENTA" else "REGISTRO DE USUARIO",
                color = TextSecondary,
                fontSize = 11.sp,
                letterSpacing = 2.sp,
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.height(32.dp))

            // Only one of the two branches is composed. When registroCompletado is true, the form
            // fields and their typed values stay in state but are not shown.
            when {
                registroCompletado -> {
                    Text(
                        text = "Tu cuenta ha sido creada correctamente. Hemos enviado un enlace de verificacion al correo electronico registrado. Debes validar tu cuenta antes de poder ingresar al sistema.",
                        color = TextPrimary,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 20.sp,
                        modifier = Modifier.fillMaxWidth()
                    )

                    // Empty until a resend succeeds. A new tap clears it before the next request.
                    if (mensajeInfo.isNotEmpty()) {
                        Spacer(modifier = Modifier.height(14.dp))
                        Text(
                            text = mensajeInfo,
                            color = AccentAmber,
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center
                        )
                    }

                    Spacer(modifier = Modifier.height(28.dp))

                    // Reenvia el enlace de verificacion al usuario de la sesion actual
                    Button(
                        onClick = {
                            mensajeInfo = ""
                            mensajeError = ""
                            val user = auth.currentUser
                            if (user == null) {
                                // currentUser is null if the session was ended after registration.
                                // The text appears through the error block placed after the when,
                                // because registroCompletado is already true here.
                                mensajeError = "Sesion no disponible. Vuelve al inicio de sesion."
                            } else {
                                // The result arrives asynchronously. The success listener fills
                                // mensajeInfo and the failure listener fills mensajeError, and no
                                // loading flag is involved.
                                user.sendEmailVerification()
                                    .addOnSuccessListener {
                                        mensajeInfo = "Enlace de verificacion reenviado."
                                    }
                                    .addOnFailureListener {
                                        mensajeError = "No se pudo reenviar el correo. Intenta nuevamente."
                                    }
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(50.dp),
                        shape = RoundedCornerShape(6.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = BackgroundSurface,
                            contentColor = TextPrimary
                        )
                    ) {
                        Text(text = "REENVIAR CORREO DE VERIFICACION")
                    }

                    Spacer(modifier = Modifier.height(12.dp))

                    // Fixed to enabled and not loading, so this button can always be tapped from
                    // the completed panel.
                    SolarPrimaryButton(
                        text = "VOLVER AL INICIO DE SESION",
                        enabled = true,
                        loading = false,
                        gradient = degradadoBoton,
                        onClick = { volverAlLogin() }
                    )
                }

                else -> {
                    // take(80) cuts pasted or long input to the first 80 characters instead of
                    // rejecting it.
                    CampoRegistro(
                        label = "NOMBRE Y APELLIDOS",
                        valor = nombre,
                        placeholder = "Ej: Juan Perez Guerra",
                        onValueChange = { nombre = it.take(80) }
                    )

                    Spacer(modifier = Modifier.height(16.dp))

                    // Selecting an item stores the whole CountryConfig object. Its code, name,
                    // locale and currency fields are later copied into the user document.
                    CountryRegistrationDropdown(
                        selected = countryConfig,
                        options = CountryConfigCatalog.defaults,
                        onSelected = { countryConfig = it }
                    )

                    Spacer(modifier = Modifier.height(16.dp))

                    // The phone is not checked against any format beyond this filter. Any
                    // non-blank value passes formularioValido.
                    CampoRegistro(
                        label = "TELEFONO",
                        valor = telefono,
                        placeholder = "+56912345678",
                        onValueChange = { input ->
                            if (input.length <= 15 && input.all { it.isDigit() || it == '+' || it == ' ' }) {
                                telefono = input
                            }
                        },
                        keyboardType = KeyboardType.Phone
                    )

                    Spacer(modifier = Modifier.height(16.dp))

                    // Trimming and lowercasing on every keystroke means spaces cannot be typed and
                    // capitals appear as lowercase. The value is also capped at 120 characters.
                    CampoRegistro(
                        label = "CORREO ELECTRONICO",
                        valor = correo,
                        placeholder = "correo@ejemplo.com",
                        onValueChange = { correo = it.trim().lowercase().take(120) },
                        keyboardType = KeyboardType.Email
                    )
                    // The line appears only after something is typed, so an untouched field shows
                    // no error.
                    EtiquetaValidacion(
                        visible = correo.isNotEmpty(),
                        valido = correoOk,
                        textoOk = "Correo valido",
                        textoError = "Ingresa un correo valido"
                    )

                    Spacer(modifier = Modifier.height(8.dp))

                    // This field uses the same normalisation as correo, so the equality check in
                    // correosCoinciden compares like with like.
                    CampoRegistro(
                        label = "CONFIRMAR CORREO",
                        valor = confirmarCorreo,
                        placeholder = "correo@ejemplo.com",
                        onValueChange = { confirmarCorreo = it.trim().lowercase().take(120) },
                        keyboardType = KeyboardType.Email
                    )
                    EtiquetaValidacion(
                        visible = confirmarCorreo.isNotEmpty(),
                        valido = correosCoinciden,
                        textoOk = "Correos coinciden",
                        textoError = "Los correos no coinciden"
                    )

                    Spacer(modifier = Modifier.height(16.dp))

                    // The NumberPassword keyboard and the masking transformation hide the digits.
                    // The filter below is what actually enforces the format.
                    CampoRegistro(
                        label = "CLAVE",
                        valor = clave,
                        placeholder = "6 digitos numericos",
                        onValueChange = { input ->
                            if (input.length <= 6 && input.all { it.isDigit() }) {
                                clave = input
                            }
                        },
                        keyboardType = KeyboardType.NumberPassword,
                        esContrasena = true
                    )
                    EtiquetaValidacion(
                        visible = clave.isNotEmpty(),
                        valido = claveOk,
                        textoOk = "Formato correcto: 6 digitos",
                        textoError = "La clave debe tener exactamente 6 digitos"
                    )

                    Spacer(modifier = Modifier.height(8.dp))

                    // This uses the same digit-only, six-character filter as clave. A mismatch can
                    // only come from different digits or a shorter entry.
                    CampoRegistro(
                        label = "CONFIRMAR CLAVE",
                        valor = confirmarClave,
                        placeholder = "Repite tu clave",
                        onValueChange = { input ->
                            if (input.length <= 6 && input.all { it.isDigit() }) {
                                confirmarClave = input
                            }
                        },
                        keyboardType = KeyboardType.NumberPassword,
                        esContrasena = true
                    )
                    EtiquetaValidacion(
                        visible = confirmarClave.isNotEmpty(),
                        valido = clavesCoinciden,
                        textoOk = "Claves coinciden",
                        textoError = "Las claves no coinciden"
                    )

                    // This block is inside the form branch, so it shows creation and
                    // document-write errors while the form is still visible.
                    if (mensajeError.isNotEmpty()) {
                        Spacer(modifier = Modifier.height(12.dp))
                        Text(
                            text = mensajeError,
                            color = StateDanger,
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }

                    Spacer(modifier = Modifier.height(28.dp))

                    // The click handler runs only when formularioValido is true, so countryConfig
                    // is non-null and the key is six digits when it starts.
                    SolarPrimaryButton(
                        text = "REGISTRARSE",
                        enabled = formularioValido,
                        loading = cargando,
                        gradient = degradadoBoton,
                        onClick = {
                            cargando = true
                            mensajeError = ""
                            mensajeInfo = ""

                            val correoFinal = correo.trim().lowercase()

                            auth.createUserWithEmailAndPassword(correoFinal, clave)
                                .addOnSuccessListener { resultado ->
                                    val user = resultado.user
                                    // If the result carries no user, the chain stops here and
                                    // clears the loading flag so the form can be submitted again.
                                    if (user == null) {
                                        cargando = false
                                        mensajeError = "No se pudo crear la cuenta. Intenta nuevamente."
                                        return@addOnSuccessListener
                                    }

                                    // The lambda reads nombre, telefono and countryConfig at the
                                    // moment the callback runs, so it uses their current values.
                                    // emailVerificado is written as false here, and nothing in
                                    // this screen updates it.
                                    val datosUsuario = hashMapOf<String, Any>(
                                        "uid" to user.uid,
                                        "nombre" to nombre.trim(),
                                        "telefono" to telefono.trim(),
                                        "correo" to correoFinal,
                                        "paisCodigo" to countryConfig!!.countryCode,
                                        "paisNombre" to countryConfig!!.countryName,
                                        "locale" to countryConfig!!.locale,
                                        "monedaCodigo" to countryConfig!!.currencyCode,
                                        "monedaSimbolo" to countryConfig!!.currencySymbol,
                                        "registroUsuarioSolar" to true,
                                        "emailVerificado" to false,
                                        "fechaRegistro" to Timestamp.now()
                                    )

                                    // The document id is the Auth uid, which links the profile to
                                    // the account. set replaces any existing document with that
                                    // id.
                                    db.collection("usuarios")
                                        .document(user.uid)
                                        .set(datosUsuario)
                                        .addOnSuccessListener {
                                            // Verification is sent only after the profile write
                                            // succeeds. registroCompletado is set only here, in
                                            // either outcome.
                                            user.sendEmailVerification()
                                                .addOnSuccessListener {
                                                    cargando = false
                                                    registroCompletado = true
                                                }
                                                .addOnFailureListener {
                                                    // Even when the send fails, the screen moves to the
                                                    // verification panel. The error shows below it and
                                                    // the resend button can try again.
                                                    cargando = false
                                                    mensajeError = "La cuenta fue creada, pero no se pudo enviar el correo de verificacion."
                                                    registroCompletado = true
                                                }
                                        }
                                        .addOnFailureListener {
                                            // The Auth account already exists and is still signed
                                            // in, but registroCompletado stays false, so the form
                                            // remains with this error. Submitting the same email
                                            // again then fails with a collision.
                                            cargando = false
                                            mensajeError = "La cuenta fue creada, pero no se pudieron guardar los datos del usuario."
                                        }
                                }
                                .addOnFailureListener { exception ->
                                    cargando = false
                                    // Only a user collision gets a specific message. Every other
                                    // failure, such as a network error, maps to the generic retry
                                    // text.
                                    mensajeError = when (exception) {
                                        is FirebaseAuthUserCollisionException -> {
                                            "Este correo ya esta registrado en el sistema."
                                        }
                                        else -> "Error al registrar. Intenta nuevamente."
                                    }
                                }
                        }
                    )

                    Spacer(modifier = Modifier.height(20.dp))

                    // This uses the same sign-out and navigation as the panel's return button, so
                    // login always opens without a session.
                    TextButton(
                        onClick = { volverAlLogin() },
                        content = {
                            Text(
                                text = "¿Ya tienes cuenta?  INGRESAR",
                                color = Color(0xFFD4820A),
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    )
                }
            }

            // The form branch shows its own error, so this block covers only the completed panel,
            // where resend or send failures would otherwise be invisible.
            if (mensajeError.isNotEmpty() && registroCompletado) {
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = mensajeError,
                    color = StateDanger,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                )
            }

            Spacer(modifier = Modifier.height(50.dp))
        }
    }
}

/**
 * Shows the country picker. The expanded flag is local to this composable, while the selection
 * lives in the caller and comes back through onSelected. The field itself is read-only, so the
 * only way to change the value is to pick an item, which also closes the menu.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CountryRegistrationDropdown(
    selected: CountryConfig?,
    options: List<CountryConfig>,
    onSelected: (CountryConfig) -> Unit
) {
    var expanded by remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = "PAIS DE RESIDENCIA",
            color = TextPrimary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp,
            modifier = Modifier.padding(bottom = 6.dp)
        )

        // The toggle ignores the value the box passes in and simply flips the current state on
        // each anchor tap.
        ExposedDropdownMenuBox(
            expanded = expanded,
            onExpandedChange = { expanded = !expanded }
        ) {
            // With readOnly and an empty onValueChange, typing cannot change the value. Before a
            // choice the value is empty and the placeholder shows.
            TextField(
                value = selected?.countryName ?: "",
                onValueChange = {},
                readOnly = true,
                modifier = Modifier
                    .menuAnchor(MenuAnchorType.PrimaryNotEditable)
                    .fillMaxWidth(),
                placeholder = { Text(text = "Selecciona tu pais") },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
                colors = TextFieldDefaults.colors(
                    focusedTextColor = Color(0xFF1A140A),
                    unfocusedTextColor = Color(0xFF1A140A),
                    focusedContainerColor = Color(0xFFCFC4A0),
                    unfocusedContainerColor = Color(0xFFBFB490)
                )
            )

            // A tap outside the menu closes it through onDismissRequest and leaves the selection
            // unchanged.
            ExposedDropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false }
            ) {
                // Each label joins the name and currency code, for example "Chile - CLP" for a
                // country named Chile whose currency code is CLP.
                options.forEach { country ->
                    DropdownMenuItem(
                        text = {
                            Text(
                                text = "${country.countryName} - ${country.currencyCode}",
                                fontSize = 13.sp
                            )
                        },
                        onClick = {
                            onSelected(country)
                            expanded = false
                        }
                    )
                }
            }
        }
    }
}

/**
 * Shows one labelled, single-line input. The label Text and the field Box are emitted side by side
 * with no wrapping container, so they stack only when the caller places them in a Column, as
 * RegisterScreen does. The value is fully controlled by the caller: every edit goes to
 * onValueChange, and the field shows only what comes back in valor.
 */
@Composable
fun CampoRegistro(
    label: String,
    valor: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    keyboardType: KeyboardType = KeyboardType.Text,
    esContrasena: Boolean = false
) {
    Text(
        text = label,
        color = TextPrimary,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.sp,
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 6.dp)
    )

    // The Box paints the gradient, the clip and the border, because a TextField container takes a
    // single Color rather than a Brush.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(
                Brush.horizontalGradient(
                    colors = listOf(
                        Color(0xFFCFC4A0),
                        Color(0xFFBFB490)
                    )
                )
            )
            .border(
                1.dp,
                Color(0xFF8A7D5A),
                RoundedCornerShape(6.dp)
            )
    ) {
        // The container and indicator colours are transparent so the Box's gradient and border
        // show through. PasswordVisualTransformation masks only what is displayed, and the value
        // passed to onValueChange is still the raw text.
        TextField(
            value = valor,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxSize(),
            placeholder = {
                Text(
                    text = placeholder,
                    color = Color(0xFF6A5F45),
                    fontSize = 14.sp
                )
            },
            visualTransformation = if (esContrasena) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            singleLine = true,
            colors = TextFieldDefaults.colors(
                focusedTextColor = Color(0xFF1A140A),
                unfocusedTextColor = Color(0xFF1A140A),
                focusedContainerColor = Color.Transparent,
                unfocusedContainerColor = Color.Transparent,
                cursorColor = AccentOrange,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent
            ),
            textStyle = MaterialTheme.typography.labelSmall
        )
    }
}

/**
 * Draws a full-width button whose gradient or flat background comes from the surrounding Box,
 * while the inner Button only handles clicks and content. enabled chooses both the background and
 * the border and also blocks clicks. loading only swaps the text for a spinner and does not block
 * clicks, so a caller that wants no taps during loading must also pass enabled as false, as
 * RegisterScreen does through formularioValido.
 */
@Composable
fun SolarPrimaryButton(
    text: String,
    enabled: Boolean,
    loading: Boolean,
    gradient: Brush,
    onClick: () -> Unit
) {
    // When disabled, the caller's gradient is replaced by a fixed two-colour gradient, so the
    // button looks the same when disabled regardless of what gradient was passed.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(54.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(
                if (enabled) gradient
                else Brush.horizontalGradient(
                    listOf(
                        Color(0xFF3A3530),
                        Color(0xFF2A2520)
                    )
                )
            )
            .border(
                1.dp,
                if (enabled) Color(0xFFE8960C) else Color(0xFF4A4540),
                RoundedCornerShape(6.dp)
            ),
        contentAlignment = Alignment.Center
    ) {
        // Both container colours are transparent so the Box background shows through in either
        // state. The elevation is zeroed so no shadow appears over it.
        Button(
            onClick = onClick,
            enabled = enabled,
            modifier = Modifier.fillMaxSize(),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.Transparent,
                disabledContainerColor = Color.Transparent,
                contentColor = TextOnButton,
                disabledContentColor = TextPrimary
            ),
            elevation = ButtonDefaults.buttonElevation(
                defaultElevation = 0.dp
            )
        ) {
            // The spinner takes the text's place inside the same 54 dp Box, so the button keeps
            // its size while loading.
            if (loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = Color(0xFF1A0F00),
                    strokeWidth = 2.dp
                )
            } else {
                Text(
                    text = text,
                    color = if (enabled) TextOnButton else TextPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 0.5.sp,
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * Shows a one-line status under a field. When visible is false nothing is emitted and no space is
 * taken. Otherwise valido chooses both the text and the colour, success or danger.
 */
@Composable
fun EtiquetaValidacion(
    visible: Boolean,
    valido: Boolean,
    textoOk: String,
    textoError: String
) {
    if (visible) {
        Text(
            text = if (valido) textoOk else textoError,
            color = if (valido) StateSuccess else StateDanger,
            fontSize = 12.sp,
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 4.dp, top = 4.dp)
        )
    }
}

/**
 * Offers the same label with three states in one nullable flag: null hides the label, and true or
 * false passes through to the visible overload with visible set to true.
 */
@Composable
fun EtiquetaValidacion(
    estado: Boolean?,
    textoOk: String,
    textoError: String
) {
    if (estado != null) {
        EtiquetaValidacion(
            visible = true,
            valido = estado,
            textoOk = textoOk,
            textoError = textoError
        )
    }
}
