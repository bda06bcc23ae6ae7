// Stand-in for the phone app, which is not part of this project: joins the relay as Role.PHONE on
// the project's own RelayClient, sends the commands from its arguments and prints what it receives.
package ru.lorvedex.carlink.stubs

import kotlin.system.exitProcess
import okhttp3.OkHttpClient
import ru.lorvedex.carlink.protocol.Command
import ru.lorvedex.carlink.protocol.RelayClient
import ru.lorvedex.carlink.protocol.Role
import ru.lorvedex.carlink.protocol.Wire

/** Телефон: аргументы — сервер, UUID и команды вида `s m17 v55`; работает `-Dseconds` секунд (10). */
object Phone {
    @JvmStatic
    fun main(args: Array<String>) {
        val (server, uuid) = args
        val commands = args.drop(2).map { Wire.coded(it[0], it.drop(1).ifEmpty { "0" }.toInt()) }
        val end = System.currentTimeMillis() + System.getProperty("seconds", "10").toLong() * 1000
        val client = RelayClient(OkHttpClient(), Role.PHONE, object : RelayClient.Listener {
            override fun onCommand(command: Command) = println(Wire.encode(command))
            override fun onStateChanged(state: RelayClient.State) = println("Связь: $state")
        })
        client.start(server, uuid)
        // Commands go out once the link is up; those still unsent when the time runs out are dropped.
        for (command in commands) {
            while (!client.send(command) && System.currentTimeMillis() < end) Thread.sleep(100)
        }
        Thread.sleep((end - System.currentTimeMillis()).coerceAtLeast(0))
        client.shutdown()
        exitProcess(0)
    }
}
