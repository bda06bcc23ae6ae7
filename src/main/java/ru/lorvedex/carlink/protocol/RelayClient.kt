/*
 * Keeps one WebSocket to a relay server alive for a server address and uuid: it registers on open,
 * pings on a timer, and reconnects with growing delays. All mutable fields are guarded by lock.
 * Each socket callback and scheduled task carries the generation it was created under and does
 * nothing once closeLocked has advanced it. start and reconnectNow go through openLocked, which
 * closes any previous socket first. Drops and silence go through closeLocked and then
 * scheduleRetryLocked. stop clears target, so no further retry is scheduled.
 */
package ru.lorvedex.carlink.protocol

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.math.min
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * WebSocket‑транспорт к relay‑серверу.
 *
 *  - после открытия соединения отправляется регистрация с ролью и uuid;
 *  - application‑level ping раз в [PING_INTERVAL_MS]; если тишина дольше
 *    [SILENCE_LIMIT_MS] — соединение считается мёртвым;
 *  - переподключение с backoff 1с → 2с → 4с → 8с → потолок 15с, пока задана
 *    цель подключения.
 */
class RelayClient(
    private val http: OkHttpClient,
    private val role: Int,
    private val listener: Listener
) {

    enum class State { STOPPED, CONNECTING, CONNECTED }

    interface Listener {
        fun onCommand(command: Command)
        fun onStateChanged(state: State) {}
    }

    private val lock = Any()
    /**
     * One daemon thread runs both the ping and retry timers, so they never run at the same time,
     * and it does not keep the process alive.
     */
    private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "carlink-relay").apply { isDaemon = true }
    }

    private var socket: WebSocket? = null
    private var pinger: ScheduledFuture<*>? = null
    private var retry: ScheduledFuture<*>? = null
    private var attempt = 0
    private var generation = 0          // версия соединения; всё, от предыдущего поколения, молча отбрасывается
    private var target: Pair<String, String>? = null
    private var lastHeardAt = 0L

    @Volatile
    var state: State = State.STOPPED
        /**
         * Notifies only on a real change; every write happens inside synchronized(lock), so the
         * listener is called while the lock is held.
         */
        private set(value) {
            if (field != value) {
                field = value
                listener.onStateChanged(value)
            }
        }

    fun start(server: String, uuid: String) {
        synchronized(lock) {
            // Calling again with the same target while connecting or connected does nothing; a new
            // target or a stopped client restarts the backoff from zero.
            if (target == server to uuid && state != State.STOPPED) return
            target = server to uuid
            attempt = 0
            openLocked()
        }
    }

    fun stop() {
        synchronized(lock) {
            target = null
            closeLocked()
            state = State.STOPPED
        }
    }

    /** Сбросить backoff и переподключиться сразу. */
    fun reconnectNow() {
        synchronized(lock) {
            if (target == null) return
            attempt = 0
            openLocked()
        }
    }

    /**
     * Returns false when not connected or when the socket refuses the message.
     */
    fun send(command: Command): Boolean = synchronized(lock) {
        state == State.CONNECTED &&
            socket?.send(Wire.encode(command)) == true
    }

    fun shutdown() {
        stop()
        scheduler.shutdownNow()
    }

    // ── соединение ────────────────────────────────────────────────────────

    private fun openLocked() {
        closeLocked()
        val (server, uuid) = target ?: return
        // closeLocked already advanced the generation; this further increment gives the new
        // socket's callbacks their own number.
        val gen = ++generation
        state = State.CONNECTING

        // A malformed or unsupported address makes url() throw. The retry keeps the current
        // generation, so it still fires.
        val request = try {
            Request.Builder().url(server.trim()).build()
        } catch (e: IllegalArgumentException) {
            // Некорректный адрес сервера — повторим попытку позже.
            scheduleRetryLocked()
            return
        }

        socket = http.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = locked(gen) {
                attempt = 0
                lastHeardAt = now()
                // Registration goes out before state becomes CONNECTED, and this runs under lock,
                // so send() cannot get a command in ahead of it.
                webSocket.send(Wire.encode(Wire.register(role, uuid)))
                state = State.CONNECTED
                pinger = scheduler.scheduleAtFixedRate(
                    { ping(gen) }, PING_INTERVAL_MS, PING_INTERVAL_MS, TimeUnit.MILLISECONDS
                )
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val incoming = synchronized(lock) {
                    // This return leaves onMessage itself. Only decoding happens under lock;
                    // onCommand runs outside it.
                    if (gen != generation) return
                    lastHeardAt = now()
                    Wire.decode(text)
                }
                // Undecodable messages and messages with event 0 only refresh lastHeardAt.
                if (incoming == null || incoming.event == 0) return
                listener.onCommand(incoming)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers the server's close with code 1000. dropped then advances the generation,
                // so the later onClosed is ignored.
                webSocket.close(NORMAL_CLOSURE, null)
                dropped(gen)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = dropped(gen)
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = dropped(gen)
        })
    }

    private fun ping(gen: Int): Unit = synchronized(lock) {
        if (gen != generation) return
        // Pings start 2500 ms after onOpen. If nothing arrives after open, the check at 7500 ms
        // gives exactly 7500, which is not over the limit; the check at 10000 ms closes the
        // socket.
        if (now() - lastHeardAt > SILENCE_LIMIT_MS) {
            // Слишком долго нет ответа — считаем соединение мёртвым.
            closeLocked()
            scheduleRetryLocked()
            return
        }
        socket?.send(Wire.encode(Wire.ping()))
    }

    private fun dropped(gen: Int): Unit = synchronized(lock) {
        if (gen != generation) return
        closeLocked()
        scheduleRetryLocked()
    }

    private fun scheduleRetryLocked() {
        if (target == null) return
        val gen = generation
        state = State.CONNECTING
        // attempt 0..4 gives 1000, 2000, 4000, 8000 ms, then 16000 capped to 15000; min keeps the
        // shift at 4 or less.
        val delayMs = (RETRY_MIN_MS shl min(attempt, 4)).coerceAtMost(RETRY_MAX_MS)
        attempt++
        retry?.cancel(false)
        retry = scheduler.schedule({
            synchronized(lock) {
                // Таймер устарел, если с момента планирования сменилось
                // поколение или цель подключения сброшена.
                if (gen == generation && target != null) openLocked()
            }
        }, delayMs, TimeUnit.MILLISECONDS)
    }

    private fun closeLocked() {
        generation++        // колбэки от закрываемого сокета больше никто не услышит
        pinger?.cancel(false)
        pinger = null
        retry?.cancel(false)
        retry = null
        // cancel() drops the connection at once, without a close handshake.
        socket?.cancel()
        socket = null
    }

    private fun locked(gen: Int, block: () -> Unit) = synchronized(lock) { if (gen == generation) block() }
    private fun now() = System.currentTimeMillis()

    companion object {
        const val PING_INTERVAL_MS = 2500L
        const val SILENCE_LIMIT_MS = 7500L
        const val RETRY_MIN_MS = 1_000L
        const val RETRY_MAX_MS = 15_000L
        private const val NORMAL_CLOSURE = 1000
    }
}
