/*
 * Renders an account screen that explains what data the app records, shows whether camera and fine
 * location are granted, and offers account actions. The main composable holds two flags.
 * confirmDelete swaps the single delete button for a warning with cancel and confirm buttons, and
 * showPolicy shows or hides the policy dialog. Section cards, text lines, permission rows and
 * buttons are private composables that only lay out what they are given. Actions run through plain
 * helpers: sharing or opening the policy by intent, signing out through FirebaseAuth, and writing
 * a deletion request to Firestore before local preferences and caches are cleared.
 */
package com.example.solarapp.ui.screens.perfil

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.Policy
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.navigation.NavHostController
import com.example.solarapp.ui.theme.AccentAmber
import com.example.solarapp.ui.theme.AccentOrange
import com.example.solarapp.ui.theme.BackgroundBorder
import com.example.solarapp.ui.theme.BackgroundPrimary
import com.example.solarapp.ui.theme.BackgroundSurface
import com.example.solarapp.ui.theme.StateDanger
import com.example.solarapp.ui.theme.StateSuccess
import com.example.solarapp.ui.theme.TextOnButton
import com.example.solarapp.ui.theme.TextPrimary
import com.example.solarapp.ui.theme.TextSecondary
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore

/**
 * Builds the screen as one scrolling column, plus a dialog shown only while showPolicy is true.
 * navController must know the "panel" and "login" routes, since back, sign-out and deletion
 * navigate to them by name. All state sits in remember blocks, so both flags return to false once
 * the screen leaves composition.
 */
@Composable
fun SeguridadPrivacidadScreen(navController: NavHostController) {
    val context = LocalContext.current
    // Wrapping the Firebase instances in remember makes every recomposition reuse the same
    // handles. The click lambdas below capture them.
    val auth = remember { FirebaseAuth.getInstance() }
    val db = remember { FirebaseFirestore.getInstance() }
    // While true, the Cuenta card shows the warning text and the CANCELAR/CONFIRMAR pair instead
    // of the request button. A failed write leaves it true, so the user can retry without
    // reopening the confirmation.
    var confirmDelete by remember { mutableStateOf(false) }
    var showPolicy by remember { mutableStateOf(false) }
    // Built once and shared by the dialog and both share actions, so the shared text is always
    // exactly what the dialog displays.
    val policyText = remember { privacyPolicyText() }
    // Each flag is read from the system when first composed and reused on recomposition. The
    // permission rows therefore show the state at that moment.
    val cameraGranted = rememberPermissionState(context, Manifest.permission.CAMERA)
    val locationGranted = rememberPermissionState(context, Manifest.permission.ACCESS_FINE_LOCATION)
    // A three-stop vertical gradient painted over the full screen behind the scrolling content.
    val background = Brush.verticalGradient(
        listOf(Color(0xFF0A0C08), BackgroundPrimary, Color(0xFF0D100A)),
    )

    // verticalScroll comes before padding, so the padding scrolls with the content instead of
    // staying pinned at the edges. spacedBy(14.dp) sets the gap between consecutive cards and
    // texts.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(background)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Navigating to "panel" while popping up to and including any existing "panel" entry
        // leaves exactly one fresh panel on the back stack. This screen and anything above the old
        // panel are dropped with it.
        SecurityHeaderBar(
            onBack = {
                navController.navigate("panel") { popUpTo("panel") { inclusive = true } }
            },
        )

        // Title and subtitle are centred twice: the column's CenterHorizontally places the block,
        // and TextAlign.Center centres each wrapped line inside it.
        Text(
            text = "SEGURIDAD Y PRIVACIDAD",
            color = AccentOrange,
            fontSize = 22.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 1.2.sp,
            textAlign = TextAlign.Center,
        )

        Text(
            text = "Controla tu cuenta y entiende como Solar usa los datos que registras durante tu jornada.",
            color = TextSecondary,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            lineHeight = 17.sp,
        )

        // Informational cards carry only static text. Their order here is the order shown on
        // screen.
        PrivacySection(title = "Datos que registra Solar", icon = Icons.Default.Policy) {
            PrivacyLine("Cuenta, nombre, patente, colores y contactos de jefatura/despacho.")
            PrivacyLine("Jornadas, tiempos, turnos, descansos, almuerzo y evaluaciones del servicio.")
            PrivacyLine("Instrucciones, guias, facturas, boletas, recargas, rutas y recorridos GPS.")
            PrivacyLine("Fotos o PDF agregados por el usuario para respaldar roles, gastos o despachos.")
        }

        // Border, icon and status colours come from the flags read once above. A permission
        // changed in system settings shows up only when this screen is composed again from
        // scratch.
        PrivacySection(title = "Permisos del dispositivo", icon = Icons.Default.Security) {
            PermissionLine(
                icon = Icons.Default.CameraAlt,
                title = "Camara",
                granted = cameraGranted,
                detail = "Fotos de guias, facturas, boletas, surtidor y respaldos.",
            )
            PermissionLine(
                icon = Icons.Default.GpsFixed,
                title = "Ubicacion",
                granted = locationGranted,
                detail = "Georreferencia, ruta activa, uso de ubicacion actual y trazabilidad del viaje.",
            )
        }

        // Static description of storage and backup behaviour; nothing in this card is checked
        // against the device or the backend.
        PrivacySection(title = "Almacenamiento y servicios", icon = Icons.Default.Storage) {
            PrivacyLine("Firebase Authentication y Firestore guardan los datos de usuario y registros operativos.")
            PrivacyLine("Firebase Storage resguarda imagenes o PDF seleccionados por el usuario.")
            PrivacyLine("Google Maps, Places y Directions se usan para mapas, direcciones y rutas.")
            PrivacyLine("La copia automatica de Android para la cuenta de este usuario esta desactivada.")
        }

        PrivacySection(title = "Evaluaciones y ranking", icon = Icons.Default.Policy) {
            PrivacyLine("El ranking publico muestra empresa, actividad, pais y nombres asociados a resultados.")
            PrivacyLine("Las comparaciones de empresas se agrupan por actividad y pais.")
            PrivacyLine("El rol Trabajador evalua al empleador/despachos; el rol Empleador evalua trabajadores.")
            PrivacyLine("Una evaluacion publicada no se edita; si corresponde, se crea un ajuste posterior.")
        }

        PrivacySection(title = "Identidad pública y mapa", icon = Icons.Default.GpsFixed) {
            PrivacyLine("Las evaluaciones usan nombre, apodo, imagen y elemento que el usuario decide mostrar.")
            PrivacyLine("El mapa comparte la ubicacion actual y la ruta de la sesion activa para presencia en tiempo real.")
            PrivacyLine("Si se cierra sesion, se pierde GPS, se cierra la app o se minimiza sin tracking, el punto se retira.")
            PrivacyLine("Los despachos compartidos pueden mostrar origen, destino, observaciones e instrucciones ingresadas por el usuario.")
        }

        PrivacySection(title = "Uso responsable de informes", icon = Icons.Default.Description) {
            PrivacyLine("Los informes se generan con los registros disponibles segun el periodo y categoria elegidos.")
            PrivacyLine("La compartir permite enviarlos a cualquier aplicacion compatible del telefono.")
            PrivacyLine("El usuario debe validar que sus registros esten completos y verificados antes de presentarlos.")
        }

        // Both share paths pass the same title as subject and chooser title, and the same
        // remembered policy text as body.
        PrivacySection(title = "Controles del usuario", icon = Icons.Default.Policy) {
            ActionButton(
                text = "VER POLITICA DE PRIVACIDAD",
                icon = Icons.Default.Policy,
                containerColor = BackgroundSurface,
                contentColor = TextPrimary,
                borderColor = BackgroundBorder,
                onClick = { showPolicy = true },
            )
            ActionButton(
                text = "COMPARTIR POLITICA",
                icon = Icons.Default.Share,
                containerColor = AccentOrange,
                contentColor = TextOnButton,
                onClick = { shareText(context, "Politica de privacidad Solar", policyText) },
            )
            // openWebPage turns a missing handler for the link into a toast, so tapping here
            // cannot crash the screen.
            ActionButton(
                text = "ABRIR PRIVACIDAD EN LA WEB",
                icon = Icons.Default.Policy,
                containerColor = BackgroundSurface,
                contentColor = TextPrimary,
                borderColor = BackgroundBorder,
                onClick = { openWebPage(context, "https://privacidad.example/privacidad") },
            )
        }

        PrivacySection(title = "Cuenta", icon = Icons.Default.Security) {
            // signOut clears the FirebaseAuth session before navigation starts, so the login
            // screen opens with no current user.
            ActionButton(
                text = "CERRAR SESION",
                icon = Icons.AutoMirrored.Filled.Logout,
                containerColor = AccentOrange,
                contentColor = TextOnButton,
                onClick = {
                    auth.signOut()
                    navController.navigate("login") {
                        // If a "panel" entry is on the back stack, popping up to and including it
                        // removes it and everything above it, including this screen. Back from
                        // login then cannot return to signed-in screens.
                        popUpTo("panel") { inclusive = true }
                    }
                },
            )

            // A purely visual two-step confirmation: the first tap only sets the flag, and data is
            // touched only from CONFIRMAR below.
            if (confirmDelete) {
                Text(
                    text = "Esta solicitud debe eliminar la cuenta, registros, archivos y respaldos asociados. " +
                        "Cerraremos la sesion y el servidor registrara el proceso para su ejecucion y seguimiento.",
                    color = TextSecondary,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 17.sp,
                )
                // weight(1f) on both buttons splits the row in half. ActionButton applies the
                // caller's modifier first, so its own fillMaxWidth fills just that half.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    ActionButton(
                        text = "CANCELAR",
                        icon = Icons.Default.Security,
                        containerColor = BackgroundSurface,
                        contentColor = TextPrimary,
                        modifier = Modifier.weight(1f),
                        borderColor = BackgroundBorder,
                        onClick = { confirmDelete = false },
                    )
                    // The request document id is the uid, so confirming twice overwrites one
                    // document in solicitudesEliminacion instead of creating a second.
                    // serverTimestamp leaves solicitadoEn to be set by the Firestore server at
                    // write time, and estado starts as "pendiente".
                    ActionButton(
                        text = "CONFIRMAR",
                        icon = Icons.Default.Delete,
                        containerColor = StateDanger,
                        contentColor = TextOnButton,
                        modifier = Modifier.weight(1f),
                        onClick = {
                            val uid = auth.currentUser?.uid
                            if (uid == null) {
                                // With no signed-in user there is no uid to key the request, so
                                // the click only shows this toast. return@ActionButton leaves the
                                // click lambda, not the composable.
                                Toast.makeText(context, "No hay cuenta activa", Toast.LENGTH_LONG).show()
                                return@ActionButton
                            }
                            val request = mapOf(
                                "uid" to uid,
                                "estado" to "pendiente",
                                "origen" to "android_app",
                                "solicitadoEn" to FieldValue.serverTimestamp(),
                            )
                            db.collection("solicitudesEliminacion").document(uid).set(request)
                                .addOnSuccessListener {
                                    // Runs only after Firestore acknowledges the write, so the
                                    // request is stored before the session ends. A failed write
                                    // never reaches here and leaves the user signed in.
                                    auth.signOut()
                                    // Local preference files and caches are wiped after sign-out
                                    // and before navigating away, so the next login starts without
                                    // the previous account's local state.
                                    clearLocalAccountData(context)
                                    Toast.makeText(
                                        context,
                                        "Solicitud de eliminacion registrada",
                                        Toast.LENGTH_LONG,
                                    ).show()
                                    // The same back-stack reset as the sign-out button, so back
                                    // from login cannot reopen this screen.
                                    navController.navigate("login") {
                                        popUpTo("panel") { inclusive = true }
                                    }
                                }
                                .addOnFailureListener {
                                    // On failure nothing is signed out or cleared, and
                                    // confirmDelete stays true so the confirm buttons remain for
                                    // another attempt.
                                    Toast.makeText(
                                        context,
                                        "No se pudo registrar la solicitud. Revisa tu conexion e intenta nuevamente.",
                                        Toast.LENGTH_LONG,
                                    ).show()
                                }
                        },
                    )
                }
            } else {
                // Only flips the flag that reveals the warning and the confirm buttons.
                ActionButton(
                    text = "SOLICITAR ELIMINACION DE CUENTA",
                    icon = Icons.Default.Delete,
                    containerColor = StateDanger,
                    contentColor = TextOnButton,
                    onClick = { confirmDelete = true },
                )
            }
        }
    }

    // The dialog is outside the scrolling column, so it overlays the screen instead of scrolling
    // with it. Tapping outside or CERRAR both clear showPolicy.
    if (showPolicy) {
        // COMPARTIR opens the share chooser but does not clear showPolicy, so the dialog is still
        // there after sharing.
        AlertDialog(
            onDismissRequest = { showPolicy = false },
            confirmButton = {
                TextButton(onClick = { shareText(context, "Politica de privacidad Solar", policyText) }) {
                    Text("COMPARTIR")
                }
            },
            dismissButton = {
                TextButton(onClick = { showPolicy = false }) { Text("CERRAR") }
            },
            title = { Text("Politica de privacidad", fontWeight = FontWeight.Black) },
            text = {
                Column(
                    modifier = Modifier
                        .height(420.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The enclosing column has a fixed 420.dp height and its own scroll state, so
                    // the long policy scrolls inside the dialog instead of stretching it.
                    Text(
                        text = policyText,
                        color = TextSecondary,
                        fontSize = 12.sp,
                        lineHeight = 17.sp,
                    )
                }
            },
        )
    }
}

/**
 * Shows a left-aligned 44dp back button and passes onBack straight to it. The internal visibility
 * lets other files in the module reuse it. clip, background and border all use the same 8dp shape,
 * so the fill and the outline share corners.
 */
@Composable
internal fun SecurityHeaderBar(onBack: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        IconButton(
            onClick = onBack,
            modifier = Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(BackgroundSurface)
                .border(1.dp, BackgroundBorder, RoundedCornerShape(8.dp)),
        ) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Volver",
                tint = TextPrimary,
                modifier = Modifier.size(18.dp),
            )
        }
    }
}

/**
 * Draws a bordered card with an icon-and-title header followed by the caller's content. Padding
 * comes last in the chain, so it sits inside the border. The content lambda gets a ColumnScope
 * receiver, so children can use column-only modifiers, and spacedBy(10.dp) spaces the header and
 * each child.
 */
@Composable
private fun PrivacySection(
    title: String,
    icon: ImageVector,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(BackgroundSurface)
            .border(1.dp, BackgroundBorder, RoundedCornerShape(8.dp))
            .padding(13.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = AccentOrange)
            Text(title, color = TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Black)
        }
        content()
    }
}

/**
 * Secondary body text with no bullet or icon. Its 12sp size and 17sp line height match the
 * subtitle and the dialog text.
 */
@Composable
private fun PrivacyLine(text: String) {
    Text(text = text, color = TextSecondary, fontSize = 12.sp, lineHeight = 17.sp)
}

/**
 * One granted flag picks a single colour for the border, icon and status label. For example,
 * granted=false gives AccentAmber on all three and shows "PENDIENTE". The text column takes
 * weight(1f), so long details wrap and the label stays at the right end.
 */
@Composable
private fun PermissionLine(icon: ImageVector, title: String, granted: Boolean, detail: String) {
    val lineColor = if (granted) StateSuccess else AccentAmber
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFF10150E))
            .border(1.dp, lineColor, RoundedCornerShape(8.dp))
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = lineColor)
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(title, color = TextPrimary, fontSize = 12.sp, fontWeight = FontWeight.Black)
            Text(detail, color = TextSecondary, fontSize = 11.sp, lineHeight = 15.sp)
        }
        Text(
            if (granted) "ACTIVO" else "PENDIENTE",
            color = lineColor,
            fontSize = 10.sp,
            fontWeight = FontWeight.Black,
        )
    }
}

/**
 * Applies the caller's modifier first, so a Row weight is in effect before fillMaxWidth and the
 * fixed 50dp height. The let block adds a border only when borderColor is non-null, using the same
 * 8dp radius as the button shape so outline and fill line up. maxLines = 1 keeps every label on a
 * single line.
 */
@Composable
private fun ActionButton(
    text: String,
    icon: ImageVector,
    containerColor: Color,
    contentColor: Color,
    modifier: Modifier = Modifier,
    borderColor: Color? = null,
    onClick: () -> Unit,
) {
    val actionModifier = modifier
        .fillMaxWidth()
        .height(50.dp)
        .let {
            if (borderColor != null) it.border(1.dp, borderColor, RoundedCornerShape(8.dp)) else it
        }
    Button(
        onClick = onClick,
        modifier = actionModifier,
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = containerColor,
            contentColor = contentColor,
        ),
    ) {
        // A 17dp icon and a 7dp spacer sit before the label inside the button's content row.
        Icon(icon, contentDescription = null, modifier = Modifier.size(17.dp))
        Spacer(Modifier.size(7.dp))
        Text(text, fontSize = 11.sp, fontWeight = FontWeight.Black, maxLines = 1)
    }
}

/**
 * Keyed on permission alone, so the check runs once per permission string and is not repeated on
 * recomposition or when the context changes. It returns true only when checkSelfPermission gives
 * PERMISSION_GRANTED; any denial gives false.
 */
@Composable
private fun rememberPermissionState(context: Context, permission: String): Boolean =
    remember(permission) {
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

/**
 * Sends the body as text/plain with the title as subject. createChooser wraps the intent so the
 * system picker appears every time, with the same title.
 */
private fun shareText(context: Context, title: String, body: String) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, title)
        putExtra(Intent.EXTRA_TEXT, body)
    }
    context.startActivity(Intent.createChooser(intent, title))
}

/**
 * runCatching catches the exception startActivity throws when no installed app handles ACTION_VIEW
 * for the parsed uri, and shows a toast instead.
 */
private fun openWebPage(context: Context, url: String) {
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }.onFailure {
        Toast.makeText(context, "No se pudo abrir el sitio web", Toast.LENGTH_LONG).show()
    }
}

/**
 * Empties four named SharedPreferences files with clear().apply(), which updates memory at once
 * and writes to disk in the background. Each deleteRecursively runs in its own runCatching, so an
 * exception on one cache directory does not skip the other. externalCacheDir can be null when
 * external storage is unavailable, and the safe call then skips it.
 */
private fun clearLocalAccountData(context: Context) {
    listOf("solar_turno", "solar_session_prefs", "solar_security", "solar_security_events").forEach { name ->
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().apply()
    }
    runCatching { context.cacheDir.deleteRecursively() }
    runCatching { context.externalCacheDir?.deleteRecursively() }
}

/**
 * Returns the policy as a raw string. trimIndent drops the first and last blank lines and the
 * common leading indentation, so the text starts at the title line, paragraphs are flush left, and
 * the blank lines between sections are kept.
 */
private fun privacyPolicyText(): String =
    """
    Politica de privacidad Solar

    Solar registra informacion laboral y operacional ingresada por el usuario para apoyar la trazabilidad de su jornada, despachos, rutas, tiempos e informes por periodo.

    Datos tratados:
    - Datos de cuenta y autenticacion.
    - Perfil del trabajador, empleador y condiciones contractuales declaradas.
    - Indicadores de conduccion, espera, descanso, tareas auxiliares, detenciones y combustible.
    - Despachos, instrucciones, origen, destino, coordenadas, rutas, observaciones y cierre de viaje.
    - Fotografias o documentos adjuntos por el usuario, como guias, facturas, boletas, surtidores o respaldos de instrucciones.

    Permisos:
    - Ubicacion: se usa para georreferencia, ruta activa, uso de ubicacion actual y registros asociados al viaje.
    - Camara: se usa para adjuntar respaldos documentales solicitados por el propio usuario dentro de la app.

    Servicios:
    Solar puede usar Firebase Authentication para la cuenta, Firestore o Storage para datos y archivos cuando corresponda, y servicios de Google Maps, Places y Directions para mapas, direcciones y rutas.

    Minimizacion local:
    La copia automatica de Android y la lectura de notificaciones de otras aplicaciones estan desactivadas. La restauracion entre dispositivos utiliza exclusivamente el respaldo autenticado asociado a la cuenta Solar.

    Finalidad:
    La informacion se usa para que el usuario consulte sus registros, construya reportes por periodo y compare sus tiempos reales con las condiciones laborales declaradas. Solar no vende datos personales ni debe usarse como reemplazo de asesoria legal, sindical, contable o administrativa.

    Evaluaciones y ranking:
    Las evaluaciones de trabajadores se usan para calcular resultados agregados por empresa, actividad y pais. Al compartir una evaluacion se puede mostrar el nick y avatar publicos elegidos por el usuario. No se incluyen nombre real, UID, RUT, correo, ubicacion, documentos ni datos laborales. En el mapa, nick, avatar y ubicacion solo son visibles para usuarios autenticados mientras el turno esta activo; las presencias antiguas dejan de mostrarse automaticamente. La aplicacion debe impedir la publicacion de resultados que no cumplan el umbral minimo de evaluaciones definido para proteger a quienes participan.

    Seguridad y acceso:
    El acceso depende de la cuenta autenticada. Los datos privados deben protegerse con reglas de Firebase que limiten cada registro a su titular y con permisos separados para los resultados agregados publicos. La app no solicita ni conserva datos biometricos propios.

    Conservacion y eliminacion:
    Los datos se conservan mientras la cuenta este activa o durante los plazos necesarios para prestar el servicio y cumplir obligaciones legales aplicables. La solicitud de eliminacion inicia el borrado de la cuenta, registros, archivos y respaldos asociados, salvo aquello que deba conservarse temporalmente por una obligacion legal, fraude, seguridad o controversia. El usuario debe ser informado cuando el proceso concluya.

    Control del usuario:
    El usuario puede cerrar sesion, revisar sus registros y solicitar la eliminacion de su cuenta desde esta pantalla. Tambien puede retirar permisos del dispositivo desde los ajustes de Android. Antes de publicar Solar, el responsable del servicio debe informar un canal verificable para consultas, acceso, rectificacion, oposicion, portabilidad o eliminacion, segun la ley de cada pais.

    Responsabilidad:
    Los informes dependen de la informacion ingresada y de la interaccion real del usuario con la app. Antes de presentar un informe ante terceros, el usuario debe revisar que sus datos, fechas, documentos y condiciones contractuales esten correctos.
    """.trimIndent()
