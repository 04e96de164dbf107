/*
 * Shared helpers for Robolectric UI tests of MainActivity. AppTest holds the compose rule and the
 * launched scenario, and closes the scenario after each test; its click helper waits for a text,
 * scrolls to it, taps it and drains the main looper. openPanelAsNewUser creates and verifies an
 * account, writes its profile and keeps the session, so the launch skips login. setOnline gives
 * the active network internet access.
 */
package com.example.solarapp

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.solarapp.data.SessionPrefs
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** A test driving the app: its compose rule and the launched activity, closed after each test. */
abstract class AppTest {
    /**
     * An empty compose rule launches no activity itself; it attaches to whichever activity the
     * scenario launches.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    protected var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun close() {
        // Null when a test never launched an activity.
        scenario?.close()
    }

    protected fun click(text: String) {
        waitText(rule, text)
        rule.onNodeWithText(text).performScrollTo().performClick()
        // Draining the main looper lets the callbacks posted by the click run before the next
        // step.
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** A verified user with a kept session: the app opens on the panel. */
internal fun openPanelAsNewUser(rule: ComposeTestRule, name: String): Pair<String, ActivityScenario<MainActivity>> {
    val context = ApplicationProvider.getApplicationContext<Context>()
    val auth = FirebaseAuth.getInstance()
    auth.signOut()
    // The nanoTime suffix keeps each address unique across calls.
    val email = "$name${System.nanoTime()}@solar.test"
    val uid = auth.createUserWithEmailAndPassword(email, "123456").result.user!!.uid
    auth.currentUser!!.sendEmailVerification()
    // The code is the last one recorded for this email, so an earlier send is not reused.
    auth.applyActionCode(auth.sentCodes.last { it.email == email }.code)
    FirebaseFirestore.getInstance().collection("usuarios").document(uid)
        .set(mapOf("correo" to email, "emailVerificado" to true, "registroUsuarioSolar" to true))
    SessionPrefs.setKeepSessionEnabled(context, true)
    val scenario = ActivityScenario.launch(MainActivity::class.java)
    waitText(rule, "PANEL DE TURNO")
    return uid to scenario
}

/**
 * Returns once any node shows the text, and fails after ten seconds.
 */
internal fun waitText(rule: ComposeTestRule, text: String) =
    rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** Robolectric's default network lacks the INTERNET capability the login checks. */
internal fun setOnline() {
    val cm = ApplicationProvider.getApplicationContext<Context>().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    })
}
