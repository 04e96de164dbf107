/*
 * Pairs a line index with an amount kept as text; being private, it is visible only within this
 * file.
 */
package com.example.solarapp.ui.screens.gastos

private data class MoneyCandidate(val lineIndex: Int, val amount: String)
