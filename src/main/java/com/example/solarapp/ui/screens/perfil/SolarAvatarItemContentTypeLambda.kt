package com.example.solarapp.ui.screens.perfil

class SolarAvatarItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Index-to-item adapter; an out-of-range index throws from items[index].
        return contentType(items[index])
    }
}
