/*
 * Stands in for the relay server in tests: a MockWebServer on a free local port upgrades every
 * request to a WebSocket handled by this listener. Decoded client messages queue up for next.
 * socket holds the latest connection, so send reaches the current client, and connections counts
 * opens across reconnects.
 */
package ru.lorvedex.carlink.protocol

import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/** Relay played by MockWebServer on 127.0.0.1: records what the client sends, pings aside. */
class FakeRelay : WebSocketListener() {
    private val server = MockWebServer()
    private val received = LinkedBlockingQueue<Command>()
    @Volatile
    var socket: WebSocket? = null
    @Volatile
    var connections = 0

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(this@FakeRelay)
        }
        // Port 0 lets the system pick a free port, read back in url.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    val url get() = "ws://127.0.0.1:${server.port}/"

    override fun onOpen(webSocket: WebSocket, response: Response) {
        socket = webSocket
        connections++
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        // Text that fails to decode, and event 0, are dropped.
        Wire.decode(text)?.takeIf { it.event != 0 }?.let(received::add)
    }

    /** The next message from the client, waiting while [idle] runs (the main looper, say). */
    fun next(idle: () -> Unit = {}): Command {
        // Up to 200 polls of 50 ms, about ten seconds, running idle before each so looper-driven
        // sends can go out.
        repeat(200) {
            idle()
            received.poll(50, TimeUnit.MILLISECONDS)?.let { return it }
        }
        throw AssertionError("nothing received")
    }

    fun send(command: Command) = socket!!.send(Wire.encode(command))

    fun close() = server.shutdown()
}
