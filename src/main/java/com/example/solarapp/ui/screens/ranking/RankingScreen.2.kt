package com.example.solarapp.ui.screens.ranking

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.example.solarapp.ui.theme.BackgroundBorder
import com.example.solarapp.ui.theme.BackgroundSurface
import com.example.solarapp.ui.theme.gold
import com.google.firebase.Timestamp
import kotlin.text.trim

// Read and write helpers for the screen's state holders.

fun readEmployerName(employerNameDelegate: MutableState<String>) = employerNameDelegate.value
fun writeEmployerName(employerNameDelegate: MutableState<String>, value: String) {
    employerNameDelegate.value = value
}

fun readEmployerRut(employerRutDelegate: MutableState<String>) = employerRutDelegate.value
fun writeEmployerRut(employerRutDelegate: MutableState<String>, value: String) {
    employerRutDelegate.value = value
}

private fun readHasActiveEmployer(hasActiveEmployerDelegate: MutableState<Boolean>) = hasActiveEmployerDelegate.value
private fun writeHasActiveEmployer(hasActiveEmployerDelegate: MutableState<Boolean>, value: Boolean) {
    hasActiveEmployerDelegate.value = value
}

private fun readCountryCode(countryCodeDelegate: MutableState<String>) = countryCodeDelegate.value
private fun writeCountryCode(countryCodeDelegate: MutableState<String>, value: String) {
    countryCodeDelegate.value = value
}

private fun readCountryName(countryNameDelegate: MutableState<String>) = countryNameDelegate.value
private fun writeCountryName(countryNameDelegate: MutableState<String>, value: String) {
    countryNameDelegate.value = value
}

fun readIndustrySegment(industrySegmentDelegate: MutableState<String>) = industrySegmentDelegate.value
fun writeIndustrySegment(industrySegmentDelegate: MutableState<String>, value: String) {
    industrySegmentDelegate.value = value
}

fun readIndustryActivityId(industryActivityIdDelegate: MutableState<String>) = industryActivityIdDelegate.value
fun writeIndustryActivityId(industryActivityIdDelegate: MutableState<String>, value: String) {
    industryActivityIdDelegate.value = value
}

/**
 * Writing a new map is the only way to change scores, since the Map type cannot be edited in
 * place.
 */
private fun readScores(scoresDelegate: MutableState<Map<String, Int>>) = scoresDelegate.value
private fun writeScores(scoresDelegate: MutableState<Map<String, Int>>, value: Map<String, Int>) {
    scoresDelegate.value = value
}

private fun readObservations(observationsDelegate: MutableState<String>) = observationsDelegate.value
private fun writeObservations(observationsDelegate: MutableState<String>, value: String) {
    observationsDelegate.value = value
}

private fun readExistingCreatedAt(existingCreatedAtDelegate: MutableState<Timestamp?>) =
    existingCreatedAtDelegate.value
private fun writeExistingCreatedAt(existingCreatedAtDelegate: MutableState<Timestamp?>, value: Timestamp?) {
    existingCreatedAtDelegate.value = value
}

private fun readLoading(loadingDelegate: MutableState<Boolean>) = loadingDelegate.value
private fun writeLoading(loadingDelegate: MutableState<Boolean>, value: Boolean) {
    loadingDelegate.value = value
}

fun readSaving(savingDelegate: MutableState<Boolean>) = savingDelegate.value
private fun writeSaving(savingDelegate: MutableState<Boolean>, value: Boolean) {
    savingDelegate.value = value
}

private fun readMessage(messageDelegate: MutableState<String?>) = messageDelegate.value
private fun writeMessage(messageDelegate: MutableState<String?>, value: String?) {
    messageDelegate.value = value
}

private fun shareEmployerEvaluation(
    context: Context,
    employerName: String,
    activity: String,
    score: Double,
    countryName: String,
    nick: String,
    avatar: String
) {
    // Lines are joined with '\n', and the closing tagline has no trailing newline.
    val shareMessage = buildString {
        append("Evaluacion laboral en Solar").append('\n')
        // The employer name is always included, even when blank, so the message keeps its second
        // line.
        append(employerName.trim()).append('\n')
        // A blank activity is skipped entirely rather than leaving an empty line.
        if (activity.isNotBlank()) append(activity.trim()).append('\n')
        // Uses the default locale, so the decimal mark may be a comma, and rounds to one place,
        // e.g. 3.86 -> "3.9/5".
        append("Puntuacion: ${String.format("%.1f", score)}/5").append('\n')
        // The avatar is shown only beside a non-blank nick. A blank nick drops the whole line even
        // when an avatar is set.
        if (nick.isNotBlank()) append("Compartido por $avatar $nick").append('\n')
        append("Ranking de $countryName basado en evaluaciones de trabajadores.").append('\n')
        append("Solar · Tu respaldo laboral")
    }

    val intent = Intent(Intent.ACTION_SEND).apply {
        // A plain-text type matches the EXTRA_TEXT payload, so text-capable apps are offered.
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, "Evaluacion laboral en Solar")
        putExtra(Intent.EXTRA_TEXT, shareMessage)
    }

    // The chooser makes the user pick a target app on every share instead of reusing a default.
    context.startActivity(Intent.createChooser(intent, "Compartir evaluacion"))
}

@Composable
private fun HeaderBar(onBack: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(
            onClick = onBack,
            modifier = Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(BackgroundSurface)
                .border(1.dp, BackgroundBorder, RoundedCornerShape(8.dp))
        ) {
            Icon(
                imageVector = Icons.Default.ArrowBack,
                contentDescription = null,
                tint = gold
            )
        }

    }
}
