/*
 * Profile screen that loads the user document and its "empleador/principal" subdocument from
 * Firestore, lets the user edit the name and phone, and manages the public nick and avatar. State
 * that Firestore callbacks must change is kept in MutableState objects and passed to top-level
 * functions, which set .value when a write finishes. The nick and avatar are read from the
 * "solar_turno" prefs at start. saveAvatar writes the avatar at once only when a nick is already
 * stored; otherwise it changes just the editor value. The full identity save writes usuarios in
 * saveIdentity, and applySavedIdentity then copies the cleaned nick and avatar into prefs and
 * state.
 */
package com.example.solarapp.ui.screens.perfil

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.solarapp.data.social.SolarAvatarGroups
import com.example.solarapp.data.social.cleanSolarNick
import com.example.solarapp.ui.theme.AccentOrange
import com.example.solarapp.ui.theme.BackgroundBorder
import com.example.solarapp.ui.theme.BackgroundPrimary
import com.example.solarapp.ui.theme.BackgroundSurface
import com.example.solarapp.ui.theme.StateDanger
import com.example.solarapp.ui.theme.TextOnButton
import com.example.solarapp.ui.theme.TextPrimary
import com.example.solarapp.ui.theme.TextSecondary
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import java.time.LocalDate
import java.time.Period
import java.time.format.DateTimeFormatter

@Composable
fun PerfilScreen(navController: NavHostController) {
    val context = LocalContext.current
    val auth = remember { FirebaseAuth.getInstance() }
    val db = remember { FirebaseFirestore.getInstance() }
    // solar_turno is where RankingScreen reads the public nick and avatar.
    val prefs = remember { context.getSharedPreferences("solar_turno", Context.MODE_PRIVATE) }
    // Stays true until the user document read succeeds or fails; the employer read does not affect
    // it.
    var cargando by remember { mutableStateOf(true) }
    var nombre by remember { mutableStateOf("") }
    var correo by remember { mutableStateOf("") }
    // Holds the email loaded from the account document, so the email field can be reset to it
    // after a save.
    var correoCuenta by remember { mutableStateOf("") }
    var telefono by remember { mutableStateOf("") }
    var empleador by remember { mutableStateOf("") }
    var cargo by remember { mutableStateOf("") }
    var fechaIngreso by remember { mutableStateOf("") }
    var tipoJornada by remember { mutableStateOf("") }
    var viaticoPactado by remember { mutableStateOf("") }
    var modoEdicion by remember { mutableStateOf(false) }
    var guardandoPerfil by remember { mutableStateOf(false) }
    // Seeded from prefs once per composition. Later changes go through this state and are written
    // to prefs only after Firestore confirms them.
    val avatarSolar = remember { mutableStateOf(prefs.getString("solar_public_avatar", "\uD83D\uDE9B") ?: "\uD83D\uDE9B") }
    val nickSolar = remember { mutableStateOf(prefs.getString("solar_public_nick", "").orEmpty()) }
    // These are MutableState objects rather than delegated vars because they are passed to the
    // top-level save functions, which set .value from Firestore callbacks.
    val modoIdentidadSolar = remember { mutableStateOf(false) }
    val guardandoIdentidadState = remember { mutableStateOf(false) }
    val mensajeError = remember { mutableStateOf("") }

    // Runs once when the screen enters composition. The two reads are independent, so either can
    // finish first.
    LaunchedEffect(Unit) {
        val uid = auth.currentUser?.uid
        // Without a signed-in user, loading stops and an error is shown instead of the profile.
        if (uid == null) {
            cargando = false
            mensajeError.value = "Sesion no disponible"
            return@LaunchedEffect
        }
        val usuario = db.collection("usuarios").document(uid)
        usuario.get().addOnSuccessListener { doc ->
            nombre = doc.getString("nombre").orEmpty()
            correoCuenta = doc.getString("correo").orEmpty()
            // The editable field starts from the stored account email.
            correo = correoCuenta
            telefono = doc.getString("telefono").orEmpty()
            cargando = false
        }.addOnFailureListener {
            cargando = false
            // On failure the fields stay empty and the content card is shown with the error above
            // it.
            mensajeError.value = "No se pudo cargar el perfil"
        }
        // The employer lines stay "Sin registro" when the user has no employer record.
        usuario.collection("empleador").document("principal").get().addOnSuccessListener { doc ->
            if (doc.exists()) {
                empleador = doc.getString("razonSocial").orEmpty()
                cargo = doc.getString("cargo").orEmpty()
                fechaIngreso = doc.getString("fechaInicioRelacion").orEmpty()
                tipoJornada = doc.getString("tipoJornada").orEmpty()
                // Read with get and toString, so a number is accepted as well as a string; a
                // missing field gives "".
                viaticoPactado = doc.get("viaticoPactado")?.toString().orEmpty()
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF0A0C08), BackgroundPrimary, Color(0xFF0D100A))))
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Navigates to "panel" and pops the existing panel entry inclusively, so the back stack
        // holds one panel.
        SecurityHeaderBar(onBack = { navController.navigate("panel") { popUpTo("panel") { inclusive = true } } })
        Text("MI PERFIL", color = AccentOrange, fontSize = 22.sp, fontWeight = FontWeight.Black, letterSpacing = 1.2.sp)
        if (mensajeError.value.isNotBlank()) {
            Text(mensajeError.value, color = StateDanger, fontSize = 12.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        }
        // The content card is hidden until the user document read has finished.
        if (cargando) {
            Text("Cargando perfil...", color = TextSecondary, fontSize = 12.sp)
        } else Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(BackgroundSurface)
                .border(1.dp, BackgroundBorder, RoundedCornerShape(8.dp))
                .padding(13.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Current values and setters are passed down as plain arguments. The avatar callback
            // goes through saveAvatar, and publicProfileSaved receives the cleaned nick and uid
            // once the public profile step of the identity save has run.
            PerfilScreenContent(
                antiguedadLabel(fechaIngreso), modoEdicion,
                nombre, { nombre = it }, correo, { correo = it }, telefono, { telefono = it },
                empleador, cargo, fechaIngreso, tipoJornada, viaticoPactado,
                avatarSolar.value,
                { avatar -> saveAvatar(avatar, auth, db, prefs, context, avatarSolar, guardandoIdentidadState, mensajeError, modoIdentidadSolar) },
                nickSolar.value, { nickSolar.value = it },
                modoIdentidadSolar.value, { modoIdentidadSolar.value = it },
                guardandoIdentidadState, { mensajeError.value = it },
                auth, db,
                publicProfileSaved = { cleanNick, uid ->
                    PerfilScreenSaveLambda(db, cleanNick, uid, guardandoIdentidadState, prefs, context, mensajeError, avatarSolar, nickSolar, modoIdentidadSolar)
                }
            )
        }
        // Toggling edit mode also clears any error. Cancelling leaves the typed text in the
        // fields.
        ProfileActionButton(
            text = if (modoEdicion) "CANCELAR EDICION" else "EDITAR DATOS PERSONALES",
            onClick = {
                modoEdicion = !modoEdicion
                mensajeError.value = ""
            }
        )
        if (modoEdicion) {
            Button(
                onClick = {
                    val uid = auth.currentUser?.uid
                    if (uid == null) {
                        mensajeError.value = "Sesion no disponible"
                        return@Button
                    }
                    guardandoPerfil = true
                    mensajeError.value = ""
                    // correo is not written: login and the splash find the account by usuarios.correo,
                    // which must stay the sign-in email.
                    db.collection("usuarios").document(uid).set(
                        mapOf("nombre" to nombre.trim(), "telefono" to telefono.trim()),
                        SetOptions.merge()
                    ).addOnSuccessListener {
                        // The local values are trimmed to match what was stored, and any edit to
                        // the email field is discarded by resetting it to the account email.
                        nombre = nombre.trim()
                        telefono = telefono.trim()
                        correo = correoCuenta
                        guardandoPerfil = false
                        modoEdicion = false
                        Toast.makeText(context, "Datos personales guardados", Toast.LENGTH_LONG).show()
                    }.addOnFailureListener {
                        // Edit mode stays on and the typed values remain, so the user can retry.
                        guardandoPerfil = false
                        mensajeError.value = "No se pudieron guardar los datos personales"
                    }
                },
                enabled = !guardandoPerfil,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AccentOrange, contentColor = TextOnButton)
            ) {
                ProfileActionLabel(if (guardandoPerfil) "GUARDANDO..." else "GUARDAR DATOS PERSONALES")
            }
        }
    }
}

/**
 * An avatar picked while a public identity is already saved is stored at once; before the first
 * identity save it only changes the editor, and ACTUALIZAR saves it with the nick.
 */
private fun saveAvatar(
    avatar: String,
    auth: FirebaseAuth,
    db: FirebaseFirestore,
    prefs: SharedPreferences,
    context: Context,
    avatarSolar: MutableState<String>,
    guardandoIdentidadState: MutableState<Boolean>,
    mensajeError: MutableState<String>,
    modoIdentidadSolar: MutableState<Boolean>
) {
    // A missing user or no stored nick means no public identity exists yet, so the avatar only
    // changes the editor value.
    val uid = auth.currentUser?.uid
    if (uid == null || prefs.getString("solar_public_nick", "").isNullOrBlank()) {
        avatarSolar.value = avatar
        return
    }
    // The saving flag and cleared error mirror the identity save until the batch finishes.
    guardandoIdentidadState.value = true
    mensajeError.value = ""
    val now = System.currentTimeMillis()
    // The batch commits both documents together or neither. Merge keeps their other fields, and
    // both get the same timestamp.
    db.batch()
        .set(db.collection("perfilesPublicos").document(uid), mapOf("uid" to uid, "avatar" to avatar, "actualizadoEn" to now), SetOptions.merge())
        .set(db.collection("usuarios").document(uid), mapOf("solarAvatarId" to avatar, "solarIdentityUpdatedAt" to now), SetOptions.merge())
        .commit()
        .addOnSuccessListener(PerfilScreenAvatarLambda(avatar, prefs, context, avatarSolar, guardandoIdentidadState, mensajeError, modoIdentidadSolar)::invoke)
        .addOnFailureListener {
            // On failure the avatar state keeps its old value, so the screen still shows the last
            // saved avatar.
            guardandoIdentidadState.value = false
            mensajeError.value = "No se pudo guardar el avatar Solar"
        }
}

/**
 * Applies a saved avatar locally: it sets the state, stores it in prefs, clears the saving flag
 * and the error, closes the picker flag and shows a toast. The unused result parameter and the
 * Unit returned as Any? let the function fit a callback that receives the task result.
 */
fun selectAvatar(
    avatar: String,
    prefs: SharedPreferences,
    context: Context,
    avatarActual: MutableState<String>,
    guardando: MutableState<Boolean>,
    mensaje: MutableState<String>,
    mostrarPickerAvatar: MutableState<Boolean>,
    @Suppress("UNUSED_PARAMETER") result: Void?
): Any? {
    avatarActual.value = avatar
    // Prefs are written together with the state so the next launch of this screen starts with the
    // same avatar.
    prefs.edit().putString("solar_public_avatar", avatar).apply()
    guardando.value = false
    mensaje.value = ""
    mostrarPickerAvatar.value = false
    Toast.makeText(context, "Avatar Solar guardado", Toast.LENGTH_LONG).show()
    return Unit
}

/**
 * Second step of the identity save, after perfilesPublicos/{uid} was written.
 */
fun saveIdentity(
    firestore: FirebaseFirestore,
    cleanNick: String,
    userId: String,
    guardando: MutableState<Boolean>,
    prefs: SharedPreferences,
    context: Context,
    mensaje: MutableState<String>,
    avatar: MutableState<String>,
    nick: MutableState<String>,
    modoIdentidad: MutableState<Boolean>,
    @Suppress("UNUSED_PARAMETER") result: Void?
): Any? {
    // Merge keeps the other fields of the user document. If this write fails, perfilesPublicos
    // already holds the new nick and avatar, while usuarios and the stored prefs keep the old ones.
    return firestore.collection("usuarios").document(userId).set(
        mapOf(
            "solarAlias" to cleanNick,
            "solarAvatarId" to avatar.value,
            "solarIdentityUpdatedAt" to System.currentTimeMillis()
        ),
        SetOptions.merge()
    ).addOnSuccessListener(PerfilScreenIdentityLambda(prefs, context, guardando, mensaje, avatar, nick, modoIdentidad)::invoke)
        .addOnFailureListener {
            // The saving flag is cleared on every path, including both failures, so the button
            // always becomes usable again.
            guardando.value = false
            // The message appears above the profile card, and the stored nick and avatar keep
            // their previous values.
            mensaje.value = "No se pudo actualizar usuarios con la identidad Solar"
        }
}

/**
 * Last step of the identity save: local state and prefs change only after both writes succeed, so
 * a failed save never shows the new identity in the app.
 */
fun applySavedIdentity(
    prefs: SharedPreferences,
    context: Context,
    guardando: MutableState<Boolean>,
    mensaje: MutableState<String>,
    avatar: MutableState<String>,
    nick: MutableState<String>,
    modoIdentidad: MutableState<Boolean>,
    @Suppress("UNUSED_PARAMETER") result: Void?
): Any? {
    // The nick is cleaned again before storing, so the state and prefs hold the same cleaned text
    // that was sent to usuarios.
    nick.value = nick.value.cleanSolarNick()
    // These keys seed nickSolar and avatarSolar when the screen opens. A non-blank nick here also
    // makes saveAvatar write later avatar picks straight to Firestore.
    prefs.edit()
        .putString("solar_public_nick", nick.value)
        .putString("solar_public_avatar", avatar.value)
        .apply()
    guardando.value = false
    mensaje.value = ""
    // Closes identity edit mode only after both writes have succeeded.
    modoIdentidad.value = false
    Toast.makeText(context, "Identidad Solar guardada", Toast.LENGTH_LONG).show()
    return Unit
}

/**
 * Shows the chosen avatar in a circle with a button that opens a picker. The picker is a row of
 * group chips above a grid of the selected group's avatars. What a tap on an avatar does is left
 * to onSelect.
 */
@Composable
fun SolarAvatarPicker(selected: String, onSelect: (String) -> Unit) {
    val openPicker = remember { mutableStateOf(false) }
    // Starts at the first group. The chips receive this state, and the grid reads it to choose
    // which avatars to list.
    val selectedGroupIndex = remember { mutableStateOf(0) }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
        Box(modifier = Modifier.size(48.dp).clip(CircleShape).background(Color(0xFF203B27)).border(1.dp, AccentOrange, CircleShape), contentAlignment = Alignment.Center) {
            Text(selected, fontSize = 24.sp)
        }
        ProfileActionButton(
            text = if (openPicker.value) "CERRAR AVATARES" else "ELEGIR AVATAR",
            onClick = { openPicker.value = !openPicker.value }
        )
    }
    if (openPicker.value) {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
            itemsIndexed(SolarAvatarGroups) { index, group -> SolarAvatarGroupChip(index, selectedGroupIndex, group) }
        }
        // The fixed height bounds the lazy grid, which a lazy grid needs when it is placed inside
        // a vertically scrolling parent.
        LazyVerticalGrid(
            columns = GridCells.Fixed(5),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.fillMaxWidth().height(232.dp)
        ) {
            // The list is indexed directly with selectedGroupIndex, so the index must stay within
            // SolarAvatarGroups.
            items(SolarAvatarGroups[selectedGroupIndex.value].avatars) { avatar ->
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (avatar == selected) AccentOrange else Color(0xFF10150E))
                        .border(1.dp, BackgroundBorder, RoundedCornerShape(8.dp))
                        .clickable(onClick = SolarAvatarSelectAction(onSelect, avatar, openPicker)),
                    contentAlignment = Alignment.Center
                ) {
                    Text(avatar, fontSize = 24.sp)
                }
            }
        }
    }
}

/**
 * A single-line outlined field in the screen's colors. It capitalizes words unless the caller
 * passes another capitalization, and it sets the keyboard type from keyboardType.
 */
@Composable
internal fun ProfileField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    keyboardType: KeyboardType,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.Words
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label, fontSize = 11.sp) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(capitalization = capitalization, keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth(),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = TextPrimary,
            unfocusedTextColor = TextPrimary,
            focusedBorderColor = AccentOrange,
            unfocusedBorderColor = BackgroundBorder,
            focusedLabelColor = AccentOrange,
            unfocusedLabelColor = TextSecondary,
            cursorColor = AccentOrange
        )
    )
}

/**
 * A label on the left and a bold value on the right, each taking half the width; a blank value
 * shows "Sin registro".
 */
@Composable
internal fun ProfileInfoLine(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(label, color = TextSecondary, fontSize = 11.sp, modifier = Modifier.weight(1f))
        Text(
            value.ifBlank { "Sin registro" },
            color = TextPrimary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End,
            modifier = Modifier.weight(1f)
        )
    }
}

/**
 * A full-width secondary button in the surface color with a border, sized to match the save
 * button's row.
 */
@Composable
internal fun ProfileActionButton(text: String, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(46.dp).border(1.dp, BackgroundBorder, RoundedCornerShape(8.dp)),
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(containerColor = BackgroundSurface, contentColor = TextPrimary)
    ) {
        ProfileActionLabel(text)
    }
}

@Composable
internal fun ProfileActionLabel(text: String) {
    // Kept to one line so long button labels never wrap and change the button height.
    Text(text, fontSize = 12.sp, fontWeight = FontWeight.Black, maxLines = 1)
}

/**
 * "15000" shows "$15.000"; a value with no digits gives "", which ProfileInfoLine shows as
 * "Sin registro".
 */
internal fun moneyProfileLabel(value: String): String {
    // For example, "15000" keeps the digits 15000, reverses them to 00051, chunks them as 000 and
    // 51, joins them as 000.51 and reverses that to 15.000. Likewise "1234567" gives "$1.234.567".
    // Any non-digit characters in the input are dropped before grouping.
    val digits = value.filter(Char::isDigit)
    if (digits.isBlank()) return ""
    return "$" + digits.reversed().chunked(3).joinToString(".").reversed()
}

/**
 * Years and months since the "dd/MM/yyyy" entry date; "" when there is no readable date.
 */
internal fun antiguedadLabel(fechaIngreso: String): String {
    // Blank or badly formed text makes the parse throw, and runCatching turns that into "".
    val inicio = runCatching { LocalDate.parse(fechaIngreso.trim(), DateTimeFormatter.ofPattern("dd/MM/yyyy")) }.getOrNull() ?: return ""
    val periodo = Period.between(inicio, LocalDate.now())
    // Days are dropped, so an entry 2 years, 5 months and 20 days ago shows "2 años y 5 meses".
    return "${periodo.years} años y ${periodo.months} meses"
}
