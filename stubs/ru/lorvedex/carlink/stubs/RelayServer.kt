// Stand-in for the relay server, which is not part of this project: a small WebSocket relay on
// Java-WebSocket for running the head and the phone stand-in on this machine.
package ru.lorvedex.carlink.stubs

import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import ru.lorvedex.carlink.protocol.Wire

/**
 * Relay на 127.0.0.1: клиент регистрируется событием 1 (роль и UUID); регистрации и события 2
 * уходят другим клиентам того же UUID; на ping (событие 0) отвечает ping.
 */
class RelayServer(port: Int) : WebSocketServer(InetSocketAddress("127.0.0.1", port)) {
    /** Соединение → UUID, под которым оно зарегистрировано. */
    private val channels = ConcurrentHashMap<WebSocket, String>()

    override fun onStart() = println("Relay слушает ws://127.0.0.1:$port")

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}

    override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {
        channels.remove(conn)
    }

    override fun onMessage(conn: WebSocket, message: String) {
        val command = Wire.decode(message) ?: return
        when (command.event) {
            0 -> conn.send(Wire.encode(Wire.ping()))
            1 -> {
                channels[conn] = command.clientUUID ?: return
                println("Регистрация: роль ${command.clientType}, UUID ${command.clientUUID}")
                forward(conn, message)
            }
            2 -> forward(conn, message)
        }
    }

    override fun onError(conn: WebSocket?, ex: Exception) = ex.printStackTrace()

    private fun forward(from: WebSocket, message: String) {
        val uuid = channels[from] ?: return
        channels.forEach { (conn, channel) -> if (conn != from && channel == uuid) conn.send(message) }
    }

    companion object {
        /** Аргумент: порт. */
        @JvmStatic
        fun main(args: Array<String>) = RelayServer(args[0].toInt()).run()
    }
}
