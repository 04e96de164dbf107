/*
 * Defines a public identity made of a uid, a nick and an avatar string. It also holds a fixed
 * catalog of titled emoji avatar groups, plus their merged unique list. The nick helpers validate
 * by reusing the cleaner, accepting only input that cleaning leaves unchanged apart from trimming.
 */
package com.example.solarapp.data.social

data class SolarPublicIdentity(
    val uid: String,
    val nick: String,
    val avatar: String
)

/**
 * Groups overlap, so one emoji can appear under several titles; the order here sets the order of
 * SolarAvatarOptions.
 */
val SolarAvatarGroups = listOf(
    SolarAvatarGroup(
        title = "Favoritos",
        avatars = listOf("😎", "🤠", "🥳", "😺", "🐶", "🦊", "🐼", "🐯", "🦁", "🐵", "🐸", "🐨", "🦄", "🐲", "👽")
    ),
    SolarAvatarGroup(
        title = "Caritas",
        avatars = listOf(
            "😀", "😃", "😄", "😁", "😆", "😉", "😊", "🙂", "😋", "😜",
            "🤩", "😎", "🥸", "😇", "🤠", "🥳", "🤓", "🫠", "😏", "😌"
        )
    ),
    SolarAvatarGroup(
        title = "Animalitos",
        avatars = listOf(
            "🐶", "🐱", "🐭", "🐹", "🐰", "🦊", "🐻", "🐼", "🐨", "🐯",
            "🦁", "🐮", "🐷", "🐸", "🐵", "🙈", "🙉", "🙊", "🐔", "🐧"
        )
    ),
    SolarAvatarGroup(
        title = "Exoticos",
        avatars = listOf(
            "🦉", "🦅", "🦆", "🦜", "🦩", "🦚", "🦝", "🦡", "🦫", "🦦",
            "🦥", "🦔", "🦘", "🐢", "🐙", "🦈", "🐬", "🐳", "🐊", "🦎"
        )
    ),
    SolarAvatarGroup(
        title = "Granja y ruta",
        avatars = listOf(
            "🐓", "🐔", "🐣", "🐤", "🦃", "🐴", "🫏", "🐮", "🐷", "🐑",
            "🐐", "🦙", "🐂", "🐄", "🐕", "🚛", "🚚", "🚜", "🛻", "🏍️"
        )
    ),
    SolarAvatarGroup(
        title = "Misticos",
        avatars = listOf(
            "🦄", "🐲", "🐉", "👻", "👽", "🤖", "👾", "💀", "☠️", "👹",
            "👺", "😈", "🔥", "⚡", "🌟", "⭐", "☀️", "🌙", "🌈", "💫"
        )
    ),
    SolarAvatarGroup(
        title = "Fiesta",
        avatars = listOf(
            "🥳", "🎉", "🎊", "🎈", "🪩", "🎵", "🎶", "🎸", "🎤", "🎧",
            "🍕", "🍔", "🌮", "🍩", "🍟", "🍺", "🥤", "☕", "🍫", "🍿"
        )
    ),
    SolarAvatarGroup(
        title = "Facebook vibe",
        avatars = listOf(
            "😂", "🤣", "😍", "😘", "🥰", "😝", "😛", "😹", "🙃", "😴",
            "🤭", "🫶", "💙", "❤️", "💜", "🫡", "👌", "✌️", "🤘", "👏"
        )
    )
)

/**
 * Joins the groups in order, then distinct keeps each emoji's first occurrence, so emoji shared
 * across groups appear once.
 */
val SolarAvatarOptions = SolarAvatarGroups.flatMap { it.avatars }.distinct()

/**
 * Trims, drops every character except letters, digits, space, underscore and hyphen, collapses
 * whitespace runs to one space, then cuts to 24 characters; e.g. "  Ana  Maria!! " becomes "Ana
 * Maria".
 */
fun String.cleanSolarNick(): String = trim()
    .filter { it.isLetterOrDigit() || it == ' ' || it == '_' || it == '-' }
    .replace(Regex("\\s+"), " ")
    .take(24)

fun String.isValidSolarNick(): Boolean {
    val cleaned = cleanSolarNick()
    // Comparing with the trimmed input rejects any nick the cleaner would alter, e.g. "Ana!"
    // cleans to "Ana" and fails, while "  Ana " passes.
    return cleaned.length in 3..24 && cleaned == trim()
}
