package ru.lorvedex.carlink.protocol

/** Нагрузка события 2: заполнено ровно одно поле. */
data class Data(
    val coded: CodedCommand? = null,
    val stateAir: StateEventAir? = null,
    val stateVolume: StateEventVolume? = null,
    val stateMedia: StateEventMedia? = null
)
