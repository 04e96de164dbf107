/*
 * Wraps the single DocumentKind that configures a document form; equality follows that kind.
 */
package com.example.solarapp.ui.screens.documentos

data class DocumentFormConfig(
    val kind: DocumentKind
)
