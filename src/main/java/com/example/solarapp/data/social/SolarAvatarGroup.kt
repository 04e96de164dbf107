/*
 * Pairs a group title with the avatar strings listed under it.
 */
package com.example.solarapp.data.social

data class SolarAvatarGroup(
    val title: String,
    val avatars: List<String>
)
