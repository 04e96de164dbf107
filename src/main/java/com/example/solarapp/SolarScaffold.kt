/*
 * Wraps the app in its theme and builds one navigation graph that maps route names to screens.
 * Every screen gets the same NavHostController, so each one moves between routes itself.
 * Navigation starts at splash. When the caller passes a reset code, an effect jumps straight to
 * the password recovery route and puts the code in its query argument. Two routes carry arguments:
 * the optional oobCode query parameter and the document id path segment.
 */
package com.example.solarapp

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.example.solarapp.ui.screens.auth.LoginScreen
import com.example.solarapp.ui.screens.auth.RecuperarClaveScreen
import com.example.solarapp.ui.screens.auth.RegisterScreen
import com.example.solarapp.ui.screens.despacho.AuxiliaresScreen
import com.example.solarapp.ui.screens.despacho.DespachoScreen
import com.example.solarapp.ui.screens.despacho.RutaScreen
import com.example.solarapp.ui.screens.documentos.DocumentoDetalleScreen
import com.example.solarapp.ui.screens.documentos.DocumentosScreen
import com.example.solarapp.ui.screens.equipos.EquiposScreen
import com.example.solarapp.ui.screens.panel.PanelScreen
import com.example.solarapp.ui.screens.perfil.PerfilScreen
import com.example.solarapp.ui.screens.perfil.SeguridadPrivacidadScreen
import com.example.solarapp.ui.screens.ranking.BestEmployersScreen
import com.example.solarapp.ui.screens.ranking.RankingScreen
import com.example.solarapp.ui.screens.reportes.ReportesScreen
import com.example.solarapp.ui.screens.splash.SplashScreen
import com.example.solarapp.ui.screens.turno.TurnoActivoScreen
import com.example.solarapp.ui.theme.SolarAppTheme

/**
 * resetCode is null on an ordinary launch, and then the graph simply starts at splash.
 */
@Composable
fun SolarScaffold(resetCode: String? = null) {
    SolarAppTheme {
        // The controller is remembered across recompositions, so the back stack lasts as long as
        // this composable stays in composition.
        val navController = rememberNavController()
        NavHost(navController = navController, startDestination = "splash") {
            composable("splash") { SplashScreen(navController) }
            composable("login") { LoginScreen(navController) }
            composable("registro") { RegisterScreen(navController) }
            // The query argument is declared nullable, so the bare route recuperar_clave also
            // resolves, and the screen then receives null instead of a code.
            composable(
                "recuperar_clave?oobCode={oobCode}",
                arguments = listOf(navArgument("oobCode") { type = NavType.StringType; nullable = true })
            ) { RecuperarClaveScreen(navController, it.arguments?.getString("oobCode")) }
            composable("panel") { PanelScreen(navController) }
            composable("turno") { TurnoActivoScreen(navController) }
            composable("despacho") { DespachoScreen(navController) }
            composable("ruta") { RutaScreen(navController) }
            composable("auxiliares") { AuxiliaresScreen(navController) }
            composable("equipos") { EquiposScreen(navController) }
            composable("ranking") { RankingScreen(navController) }
            composable("mejores_empleadores") { BestEmployersScreen(navController) }
            composable("documentos") { DocumentosScreen(navController) }
            // A missing id arrives as an empty string rather than null, so the detail screen
            // always receives a String.
            composable("documento/{id}") { DocumentoDetalleScreen(navController, it.arguments?.getString("id").orEmpty()) }
            composable("perfil") { PerfilScreen(navController) }
            composable("seguridad") { SeguridadPrivacidadScreen(navController) }
            composable("reportes") { ReportesScreen(navController) }
        }
        // The effect is keyed on resetCode. It runs once per distinct code and runs again if a
        // different code arrives while the scaffold stays composed. It runs after this
        // composition, when the NavHost above has already been composed.
        LaunchedEffect(resetCode) {
            // Splash is popped so its own navigation to login or panel cannot replace the reset form.
            if (resetCode != null) navController.navigate("recuperar_clave?oobCode=$resetCode") {
                popUpTo("splash") { inclusive = true }
            }
        }
    }
}
