/*
 * Runs a phone-role RelayClient against a FakeRelay to check reconnecting after the server closes
 * the socket, and that pings never reach the listener.
 */
package ru.lorvedex.carlink.protocol

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class RelayClientTest {
    private val relay = FakeRelay()
    private val commands = LinkedBlockingQueue<Command>()
    private val client = RelayClient(OkHttpClient(), Role.PHONE, object : RelayClient.Listener {
        override fun onCommand(command: Command) {
            commands.add(command)
        }
    })

    @After
    fun tearDown() {
        client.shutdown()
        relay.close()
    }

    @Test
    fun reconnectsAndRegistersAgainAfterServerCloses() {
        client.start(relay.url, "u-1")
        assertEquals(Wire.register(Role.PHONE, "u-1"), relay.next())
        // A normal close from the server side; the client must reconnect on its own and send its
        // registration again.
        relay.socket!!.close(1000, null)
        assertEquals(Wire.register(Role.PHONE, "u-1"), relay.next())
        assertEquals(2, relay.connections)
    }

    @Test
    fun serverPingDoesNotReachListener() {
        client.start(relay.url, "u-1")
        relay.next()
        relay.send(Wire.ping())
        // Sent after the ping on the same socket, so the coded command arriving first, with
        // nothing after it, shows the ping was dropped.
        relay.send(Wire.coded('s', 0))
        assertEquals(Wire.coded('s', 0), commands.poll(5, TimeUnit.SECONDS))
        assertEquals(null, commands.poll(300, TimeUnit.MILLISECONDS))
    }
}
