package ru.lorvedex.carlink.protocol

/** Громкость в HU-шкале. */
data class StateEventVolume(
    val volume: Int = 0
)
