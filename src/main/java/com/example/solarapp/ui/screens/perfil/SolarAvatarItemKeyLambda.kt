package com.example.solarapp.ui.screens.perfil

class SolarAvatarItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // index must be within items; an out-of-range value throws IndexOutOfBoundsException.
        return key(items[index])
    }
}
