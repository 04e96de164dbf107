/*
 * Enumerates the two document kinds, CONTRATO and OTRO, that DocumentFormConfig can hold.
 */
package com.example.solarapp.ui.screens.documentos

enum class DocumentKind { CONTRATO, OTRO }
