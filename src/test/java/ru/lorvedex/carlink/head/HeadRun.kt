package ru.lorvedex.carlink.head

import android.os.Looper
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Запуск головы под Robolectric: сервер из `-Dserver` (как в диалоге «Сервер»), главный экран,
 * сервис, который он запросил, и главный цикл на `-Dseconds` секунд. Печатает ссылку пары,
 * строку состояния при изменении, новые строки журнала и запуски активностей. Не тест: surefire берёт его только по `-Dtest=HeadRun`.
 */
@RunWith(RobolectricTestRunner::class)
class HeadRun {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val prefs = HeadPrefs(app)
        // Without -Dserver the saved server, or the build default, is used.
        System.getProperty("server")?.let { prefs.server = it }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val service = Robolectric.buildService(CarLinkService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        println("Пара: ${prefs.pairLink.let { it.webUrl() ?: it.toUri() }}")
        println("UUID: ${prefs.uuid}")

        // 60 s unless -Dseconds is given.
        val end = System.currentTimeMillis() + System.getProperty("seconds", "60").toLong() * 1000
        var status = ""
        var logged = 0
        while (System.currentTimeMillis() < end) {
            // Robolectric's clock moves only when told: keep it near real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TICK_MS))
            val now = activity.findViewById<TextView>(R.id.status).text.toString()
            if (now != status) println("Состояние: $now").also { status = now }
            // An empty log reads as "", whose lines() is one empty line, so empty lines are
            // filtered out; logged counts the lines already printed.
            val lines = HeadLog.text().lines().filter { it.isNotEmpty() }
            lines.drop(logged).forEach { println("Журнал: $it") }
            // Drained each tick so every start is printed once.
            logged = lines.size
            // Activities the app starts, the home screen among them, are the system's to show.
            generateSequence { shadowOf(app).nextStartedActivity }.forEach { println("Система: запуск $it") }
            Thread.sleep(TICK_MS)
        }
        // Destroyed so the relay connection is shut down.
        service.destroy()
    }

    private companion object {
        const val TICK_MS = 100L
    }
}
