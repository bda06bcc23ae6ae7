package ru.lorvedex.carlink.head

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Журнал сессии: строки со временем, пишутся из любого потока, читаются [LogActivity]. */
object HeadLog {
    /**
     * Lines are only ever appended and live as long as the process.
     */
    private val lines = mutableListOf<String>()
    /**
     * Locale.US keeps the digits ASCII whatever the device locale.
     */
    private val time = SimpleDateFormat("HH:mm:ss", Locale.US)

    /** Добавляет строку с текущим временем в начале. */
    fun add(line: String) {
        // Called from OkHttp's threads, the main thread and MediaWatcher's root thread; the lock
        // also guards SimpleDateFormat, which is not thread-safe.
        synchronized(lines) { lines.add("${time.format(Date())} $line") }
    }

    /** Весь журнал построчно; пустая строка, если ничего не записано. */
    fun text(): String = synchronized(lines) { lines.joinToString("\n") }
}
