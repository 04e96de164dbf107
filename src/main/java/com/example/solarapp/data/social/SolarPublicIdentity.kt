package com.example.solarapp.data.social

/**
 * As a data class, equality and copy cover uid, nick and avatar.
 */
data class SolarPublicIdentity(
    val uid: String,
    val nick: String,
    val avatar: String
)
