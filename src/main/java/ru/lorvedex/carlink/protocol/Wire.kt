/*
 * Builds protocol Command objects and converts them to and from JSON through one shared Gson
 * instance. Ping uses event 0 and register uses event 1. The state builders all use event 2 and
 * place their payload in a matching field of Data.
 */
package ru.lorvedex.carlink.protocol

import com.google.gson.Gson
import com.google.gson.JsonParseException

/**
 * JSON-кодирование и построение команд протокола.
 */
object Wire {

    private val gson = Gson()

    /** Запаковать исходящую Command в строку JSON. */
    fun encode(command: Command): String {
        return gson.toJson(command)
    }

    /** Распарсить строку JSON в Command, или null если формат невалидный. */
    fun decode(text: String): Command? {
        // Only JSON parse and state errors become null. Any other exception from Gson reaches the
        // caller.
        return try {
            gson.fromJson(text, Command::class.java)
        } catch (e: JsonParseException) {
            null
        } catch (e: IllegalStateException) {
            null
        }
    }

    fun ping(): Command = Command(event = 0)

    fun register(role: Int, uuid: String): Command =
        Command(event = 1, clientType = role, clientUUID = uuid)

    fun coded(mode: Char, extra: Int): Command =
        Command(event = 2, data = Data(coded = CodedCommand(mode, extra)))

    fun air(state: StateEventAir): Command =
        Command(event = 2, data = Data(stateAir = state))

    /**
     * Takes a value already on the HU scale, so convert first: Volume.percentToHead(50) gives
     * 50*40/100 = 20.
     */
    fun volume(headVolume: Int): Command =
        Command(event = 2, data = Data(stateVolume = StateEventVolume(headVolume)))

    fun media(state: StateEventMedia): Command =
        Command(event = 2, data = Data(stateMedia = state))
}
