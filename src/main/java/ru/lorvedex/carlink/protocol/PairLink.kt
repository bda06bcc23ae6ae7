package ru.lorvedex.carlink.protocol

import java.net.URI
import java.net.URISyntaxException
import java.net.URLEncoder

/** Данные для пары телефона с головой: канальный UUID и адрес relay-сервера. */
data class PairLink(val uuid: String, val server: String) {

    /** Ссылка для приложения телефона: сервер и UUID, которые оно прочтёт обратно. */
    fun toUri(): String = "$SCHEME://pair?server=${URLEncoder.encode(server, "UTF-8")}&uuid=$uuid"

    /** https-ссылка на хосте relay с тем же UUID; только для wss://, иначе null. */
    fun webUrl(): String? {
        // Malformed text yields null, so no web link.
        val uri = parse(server) ?: return null
        if (!uri.scheme.equals("wss", ignoreCase = true) || uri.host.isNullOrEmpty()) return null
        return "https://${uri.rawAuthority}/pair?uuid=$uuid"
    }

    companion object {
        const val SCHEME = "carlink"

        /** Подходит ли адрес для relay: ws:// или wss:// с хостом. */
        fun isServerUrl(url: String): Boolean {
            val uri = parse(url) ?: return false
            return (uri.scheme.equals("ws", ignoreCase = true) || uri.scheme.equals("wss", ignoreCase = true)) &&
                !uri.host.isNullOrEmpty()
        }

        /**
         * Surrounding spaces are trimmed before parsing, and unparsable text yields null.
         */
        private fun parse(url: String): URI? = try {
            URI(url.trim())
        } catch (e: URISyntaxException) {
            null
        }
    }
}
