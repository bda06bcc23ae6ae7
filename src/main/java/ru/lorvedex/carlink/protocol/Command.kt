package ru.lorvedex.carlink.protocol

/**
 * Сообщение протокола: событие (0 — ping, 1 — регистрация, 2 — данные), роль и UUID
 * отправителя, полезная нагрузка.
 */
data class Command(
    val event: Int = 0,
    val clientType: Int = 0,
    val clientUUID: String? = null,
    val data: Data? = null
)
