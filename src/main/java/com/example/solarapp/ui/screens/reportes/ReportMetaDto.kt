/*
 * Carries a report's metadata: its id, period bounds, generation time, verification code,
 * closed-period flag and app details.
 */
package com.example.solarapp.ui.screens.reportes

/**
 * appVersion is nullable and may be absent.
 */
data class ReportMetaDto(
    val reportId: String,
    val periodStart: String,
    val periodEnd: String,
    val generatedAt: String,
    val verificationCode: String,
    val isPeriodClosed: Boolean,
    val appName: String,
    val appVersion: String?
)
