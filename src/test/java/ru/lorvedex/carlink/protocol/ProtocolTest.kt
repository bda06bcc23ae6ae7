/*
 * Checks Wire encoding and decoding, and PairLink's links and server check, with no Android or
 * network involved.
 */
package ru.lorvedex.carlink.protocol

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ProtocolTest {
    @Test
    fun commandsSurviveEncodeAndDecode() {
        for (command in listOf(
            Wire.register(Role.HEAD, "u-1"),
            Wire.coded('v', 55),
            Wire.air(StateEventAir(acModeEnabled = true, funStrength = 3, tempAtLeft = "21.5")),
        )) assertEquals(command, Wire.decode(Wire.encode(command)))
    }

    @Test
    fun textThatIsNotAJsonObjectDecodesToNull() {
        assertNull(Wire.decode("not json {"))
        // Malformed JSON and a JSON array both decode to null instead of throwing.
        assertNull(Wire.decode("[1, 2]"))
    }

    @Test
    fun decodeFillsMissingFieldsWithDefaults() {
        // Absent fields take the constructor defaults; the mode arrives as the string "m" and
        // becomes the Char 'm'.
        assertEquals(Command(event = 2, data = Data(coded = CodedCommand('m', 0))),
            Wire.decode("""{"event":2,"data":{"coded":{"mode":"m"}}}"""))
    }

    @Test
    fun onlyWssServerGivesWebLink() {
        val uuid = "0c8e1f9a-1111-2222-3333-444455556666"
        // The web link keeps host and port but drops the path, and a plain ws server gives none.
        assertEquals("https://relay.test:8443/pair?uuid=$uuid", PairLink(uuid, "wss://relay.test:8443/ws").webUrl())
        assertNull(PairLink(uuid, "ws://relay.test/ws").webUrl())
        val uri = PairLink(uuid, "ws://relay.test:8765/ws").toUri()
        // toUri percent-encodes the whole server address and puts the UUID last.
        assertTrue(uri, uri.contains("ws%3A%2F%2Frelay.test%3A8765%2Fws") && uri.endsWith(uuid))
    }

    @Test
    fun serverUrlNeedsWebSocketSchemeAndHost() {
        for (good in listOf("ws://relay.test", "wss://relay.test:8443/ws"))
            assertTrue(good, PairLink.isServerUrl(good))
        // Rejected: empty, a non-WebSocket scheme, and wss or ws with no host.
        for (bad in listOf("", "http://relay.test", "wss://", "ws:///path"))
            assertFalse(bad, PairLink.isServerUrl(bad))
    }
}
