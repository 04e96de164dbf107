package com.example.solarapp.ui.screens.perfil

object SolarAvatarNullKey : (Any?) -> Void? {
    override fun invoke(p1: Any?): Void? {
        // Returns null for every item, which leaves each item on the list's default key.
        return null
    }
}
