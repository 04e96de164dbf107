package com.example.solarapp.ui.screens.equipos

/**
 * File-private, so nothing outside this file can build or read it.
 */
private data class ImageUploadResult(
    val refs: List<String>,
    val failedImages: Int,
    val errorMessage: String
)
