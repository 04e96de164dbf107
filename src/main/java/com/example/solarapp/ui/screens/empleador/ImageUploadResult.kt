/*
 * Same fields as the documentos ImageUploadResult; both are private to their own files, so the
 * names don't clash.
 */
package com.example.solarapp.ui.screens.empleador

private data class ImageUploadResult(
    val urls: List<String>,
    val failedImages: Int,
    val errorMessage: String
)
