/*
 * Private value holder for a list of URL strings, a failed-image count and an error message.
 */
package com.example.solarapp.ui.screens.documentos

private data class ImageUploadResult(
    val urls: List<String>,
    val failedImages: Int,
    val errorMessage: String
)
