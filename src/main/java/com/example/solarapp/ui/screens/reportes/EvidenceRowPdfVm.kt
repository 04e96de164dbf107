/*
 * Holds one evidence table row, with every column already formatted as text.
 */
package com.example.solarapp.ui.screens.reportes

data class EvidenceRowPdfVm(
    val date: String,
    val activity: String,
    val time: String,
    val evidence: String,
    val observation: String
)
