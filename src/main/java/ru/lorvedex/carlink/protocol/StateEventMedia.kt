package ru.lorvedex.carlink.protocol

/** Current media metadata sent to the head unit. */
data class StateEventMedia(
    val title: String? = null,
    val artist: String? = null,
    val app: String? = null,
    val playing: Boolean = false
)
