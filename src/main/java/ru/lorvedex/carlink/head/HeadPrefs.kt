package ru.lorvedex.carlink.head

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import ru.lorvedex.carlink.protocol.PairLink
import ru.lorvedex.carlink.protocol.StateEventAir
import ru.lorvedex.carlink.protocol.Wire

/**
 * Настройки головы в [SharedPreferences]: канальный UUID, адрес relay-сервера,
 * последний снимок `air` и последний уровень громкости.
 */
class HeadPrefs(context: Context) {
    /**
     * Application context, so holding these prefs never keeps an Activity alive; the file is
     * private to this app.
     */
    private val prefs =
        context.applicationContext.getSharedPreferences("carlink_head", Context.MODE_PRIVATE)

    /** Канальный UUID, постоянный между запусками; создаётся при первом обращении. */
    val uuid: String
        get() = prefs.getString(KEY_UUID, null) ?: newUuid()

    /** Заводит и сохраняет новый UUID вместо прежнего. */
    fun newUuid(): String = UUID.randomUUID().toString().also {
        // apply() writes asynchronously; the value is already visible to later reads in this
        // process.
        prefs.edit().putString(KEY_UUID, it).apply()
    }

    /**
     * The setter stores the trimmed value; no format check here, callers validate first.
     */
    var server: String
        get() = prefs.getString(KEY_SERVER, null) ?: BuildConfig.DEFAULT_SERVER
        set(value) = prefs.edit().putString(KEY_SERVER, value.trim()).apply()

    /** Ссылка для пары, из которой рисуется QR. */
    val pairLink: PairLink get() = PairLink(uuid, server)

    /** Последний `air`-снимок; хранится, чтобы пережить рестарт процесса. */
    var lastAir: StateEventAir?
        get() = prefs.getString(KEY_AIR, null)?.let(Wire::decode)?.data?.stateAir
        set(value) = prefs.edit()
            .putString(KEY_AIR, value?.let { Wire.encode(Wire.air(it)) })
            .apply()

    /** Последний сохранённый уровень громкости; -1, если ещё не сохранялся. */
    var lastVolume: Int
        get() = prefs.getInt(KEY_VOLUME, -1)
        set(value) = prefs.edit().putInt(KEY_VOLUME, value).apply()

    /**
     * These strings are the stored keys; renaming one loses the saved value on upgrade.
     */
    private companion object {
        const val KEY_UUID = "MA_UUID"
        const val KEY_SERVER = "server"
        const val KEY_AIR = "s_air"
        const val KEY_VOLUME = "s_volume"
    }
}
