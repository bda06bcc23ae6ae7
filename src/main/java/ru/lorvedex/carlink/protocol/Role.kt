package ru.lorvedex.carlink.protocol

/** Роли на соединении. */
object Role {
    /** Машина. */
    const val HEAD = 1
    /** Этот телефон. */
    const val PHONE = 2
}
