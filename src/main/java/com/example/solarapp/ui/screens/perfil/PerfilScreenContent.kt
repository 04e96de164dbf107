/*
 * Renders the profile body: a public Solar identity card with avatar and nick, an optional editor
 * that saves that identity to Firestore, and the personal and employment details. All values and
 * setters are hoisted, so this composable only reads what it is given and reports changes through
 * the callbacks. The save path runs in a fixed order: it checks for a signed-in user, validates
 * the nick, raises the shared saving flag, then writes to "perfilesPublicos". On success it hands
 * off to the handler built by publicProfileSaved, and on failure it clears the saving flag.
 */
package com.example.solarapp.ui.screens.perfil

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.solarapp.data.social.cleanSolarNick
import com.example.solarapp.data.social.isValidSolarNick
import com.example.solarapp.ui.theme.AccentOrange
import com.example.solarapp.ui.theme.TextOnButton
import com.example.solarapp.ui.theme.TextPrimary
import com.example.solarapp.ui.theme.TextSecondary
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Locale

/**
 * guardandoIdentidadState is shared with PerfilSaveButtonContent and with the button's enabled
 * check, so one flag drives both the label and the lock. publicProfileSaved is called once per
 * successful click to build the success handler for that nick and uid.
 */
@Composable
internal fun PerfilScreenContent(
    antiguedad: String,
    modoEdicion: Boolean,
    nombre: String,
    setNombre: (String) -> Unit,
    correo: String,
    setCorreo: (String) -> Unit,
    telefono: String,
    setTelefono: (String) -> Unit,
    empleador: String,
    cargo: String,
    fechaIngreso: String,
    tipoJornada: String,
    viaticoPactado: String,
    avatarSolar: String,
    onAvatarSelected: (String) -> Unit,
    nickSolar: String,
    setNickSolar: (String) -> Unit,
    modoIdentidadSolar: Boolean,
    setModoIdentidadSolar: (Boolean) -> Unit,
    guardandoIdentidadState: MutableState<Boolean>,
    setMensajeError: (String) -> Unit,
    auth: FirebaseAuth,
    db: FirebaseFirestore,
    publicProfileSaved: (cleanNick: String, uid: String) -> PerfilScreenSaveLambda
) {
            Text("IDENTIDAD SOLAR PÚBLICA", color = AccentOrange, fontSize = 12.sp, fontWeight = FontWeight.Black)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
                Box(modifier = Modifier.size(66.dp).clip(CircleShape).background(Color(0xFF203B27)).border(2.dp, AccentOrange, CircleShape), contentAlignment = Alignment.Center) {
                    Text(avatarSolar, fontSize = 32.sp)
                }
                Column(verticalArrangement = Arrangement.spacedBy(3.dp), modifier = Modifier.weight(1f)) {
                    // A blank nick shows a call-to-action placeholder instead of an empty line.
                    Text(nickSolar.ifBlank { "Configura tu apodo" }, color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Black)
                    Text("Visible en evaluaciones compartidas y en el mapa durante tu turno.", color = TextSecondary, fontSize = 10.sp)
                }
            }
            // The button toggles the identity editor and clears any earlier error, so a stale
            // message does not stay visible after closing or reopening the editor.
            ProfileActionButton(
                text = if (nickSolar.isBlank()) "CONFIGURAR IDENTIDAD SOLAR" else "EDITAR IDENTIDAD SOLAR",
                onClick = {
                    setModoIdentidadSolar(!modoIdentidadSolar)
                    setMensajeError("")
                }
            )
            if (modoIdentidadSolar) {
                // Every keystroke passes through cleanSolarNick before reaching state, so the
                // field only ever shows the cleaned text.
                ProfileField("Nick o apodo Solar", nickSolar, { setNickSolar(it.cleanSolarNick()) }, KeyboardType.Text, KeyboardCapitalization.None)
                Text("AVATAR SOLAR", color = TextSecondary, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                SolarAvatarPicker(selected = avatarSolar, onSelect = { onAvatarSelected(it) })
                Button(
                    onClick = {
                        val uid = auth.currentUser?.uid
                        val cleanNick = nickSolar.cleanSolarNick()
                        if (uid == null) {
                            setMensajeError("Sesion no disponible")
                            return@Button
                        }
                        if (!cleanNick.isValidSolarNick()) {
                            // The validity rule itself lives in isValidSolarNick. Failing it
                            // returns before the saving flag is touched, so the button stays
                            // enabled.
                            setMensajeError("Usa un apodo de 3 a 24 caracteres")
                            return@Button
                        }
                        guardandoIdentidadState.value = true
                        setMensajeError("")
                        // The public profile is written first; the user document is only updated once that succeeds.
                        db.collection("perfilesPublicos").document(uid).set(
                            mapOf(
                                "uid" to uid,
                                "nick" to cleanNick,
                                "avatar" to avatarSolar,
                                "actualizadoEn" to System.currentTimeMillis()
                            )
                        ).addOnSuccessListener(
                            // The user document is written by saveIdentity, the screen's success callback.
                            publicProfileSaved(cleanNick, uid)::invoke
                        ).addOnFailureListener {
                            // The flag is reset here and nowhere else in this composable, which
                            // re-enables the button so the user can retry.
                            guardandoIdentidadState.value = false
                            setMensajeError("No se pudo guardar la identidad Solar")
                        }
                    },
                    enabled = !guardandoIdentidadState.value,
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = AccentOrange, contentColor = TextOnButton)
                ) {
                    PerfilSaveButtonContent(guardandoIdentidadState)
                }
            }
            Spacer(Modifier.height(2.dp))
            // modoEdicion only decides whether name, email and phone are editable. The employment
            // lines below are read-only in both modes.
            if (modoEdicion) {
                // Input longer than 80 characters is truncated, not rejected.
                ProfileField("Nombre y apellidos", nombre, { setNombre(it.take(80)) }, KeyboardType.Text)
                // Email is trimmed and lowercased with Locale.ROOT, so device-locale case rules
                // such as Turkish dotted and dotless i cannot change the stored address. It is
                // then cut to 120 characters.
                ProfileField("Correo electronico", correo, { setCorreo(it.trim().lowercase(Locale.ROOT).take(120)) }, KeyboardType.Email, KeyboardCapitalization.None)
                // A change is applied only if the whole string passes. For example, "+56 9" is
                // accepted, while "56-9" or a sixteenth character is ignored and the field keeps
                // its previous value. The position of '+' is not checked.
                ProfileField("Telefono", telefono, { if (it.length <= 15 && it.all { char -> char.isDigit() || char == '+' || char == ' ' }) setTelefono(it) }, KeyboardType.Phone, KeyboardCapitalization.None)
            } else {
                ProfileInfoLine("Nombre y apellidos", nombre)
                ProfileInfoLine("Correo electronico", correo)
                ProfileInfoLine("Telefono", telefono)
            }
            ProfileInfoLine("Empleador actual", empleador)
            ProfileInfoLine("Cargo desempenado", cargo)
            ProfileInfoLine("Fecha de ingreso", fechaIngreso)
            ProfileInfoLine("Tipo de jornada", tipoJornada)
            // The agreed allowance is passed through moneyProfileLabel for display, not shown raw.
            ProfileInfoLine("Viatico pactado", moneyProfileLabel(viaticoPactado))
            ProfileInfoLine("Antiguedad laboral", antiguedad)
}
