/*
 * Tracks the active media session and reports its track title, artist, app package and playing
 * flag to onMedia. It also turns steering-wheel command codes into player actions. Once
 * notification-listener access for PlayerAccessService exists, start() listens for active-session
 * changes and pick() binds a callback to one controller, and handle() then drives that
 * controller's transport controls. With no bound controller, handle() instead sends a down/up pair
 * of system media key events. The controller, callback and sessionsListener fields are written
 * only by the Api21 helpers on the main looper. grantAccess() tries to enable access through su
 * and posts onGranted on success.
 */
package ru.lorvedex.carlink.head

import android.content.ComponentName
import android.content.Context
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent

import ru.lorvedex.carlink.protocol.StateEventMedia

/**
 * Слушает активную медиасессию (Я.Музыка или любой плеер): публикует трек и «нажимает»
 * транспорт по командам руля. Без доступа к сессиям шлёт системные медиакнопки.
 */
class MediaWatcher(
    private val context: Context,
    private val onMedia: (StateEventMedia?) -> Unit,
) {
    /**
     * Main-looper handler: the sessions listener and the controller callbacks are delivered here,
     * and onGranted is posted here from the root worker thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Typed as Any and cast back to MediaController or MediaController.Callback inside Api21; null
     * while no session is bound.
     */
    private var controller: Any? = null
    private var callback: Any? = null
    private var sessionsListener: Any? = null

    /**
     * Reads the secure list of enabled notification listeners and checks whether it contains this
     * app's flattened PlayerAccessService component; a missing setting gives false.
     */
    fun hasAccess(): Boolean =
        Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners")
            ?.contains(ComponentName(context, PlayerAccessService::class.java).flattenToString()) == true

    /** Кнопка руля: true = обработана (через сессию плеера или системной медиакнопкой). */
    fun handle(code: Int): Boolean {
        // A bound session takes priority; Api21.handle returns false when nothing is bound or the
        // code is not 2, 3 or 17.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Api21.handle(this, code)) return true
        // Codes outside MEDIA_KEYS return false so the caller can handle them itself.
        val key = MEDIA_KEYS[code] ?: return false
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // A full press needs both events, e.g. code 17 sends KEYCODE_MEDIA_PLAY_PAUSE down, then
        // up.
        audio.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
        audio.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
        HeadLog.add("Плеер: медиакнопка $key")
        return true
    }

    fun start() {
        // Without listener access getActiveSessions throws SecurityException, so nothing is
        // registered until access exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && hasAccess()) Api21.start(this)
    }
    fun stop() { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) Api21.stop(this) }

    /** Пытается выдать себе доступ через root. */
    fun grantAccess(onGranted: () -> Unit) {
        // No-op if access is already granted; nothing is posted in that case.
        if (hasAccess() || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return
        val flat = ComponentName(context, PlayerAccessService::class.java).flattenToString()
        Thread {
            // From Android O the notification command service allows the listener; on older
            // versions the secure setting is overwritten with this single component, replacing any
            // listeners listed before.
            val cmd = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                "cmd notification allow_listener $flat"
            else
                "settings put secure enabled_notification_listeners $flat"
            val ok = try {
                // Success needs su to exit with 0 and hasAccess() to confirm the setting; any
                // exception, such as a missing su binary, counts as failure.
                Runtime.getRuntime().exec(arrayOf("su", "-c", cmd)).waitFor() == 0 && hasAccess()
            } catch (_: Exception) { false }
            HeadLog.add(if (ok) "Доступ к плееру выдан через root" else "Root нет: названия треков — после доступа из меню")
            if (ok) main.post(onGranted)
        }.apply { isDaemon = true }.start()
    }

    private object Api21 {
        const val YANDEX_MUSIC = "ru.yandex.music"

        fun manager(w: MediaWatcher): MediaSessionManager =
            w.context.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager

        fun component(w: MediaWatcher): ComponentName = ComponentName(w.context, PlayerAccessService::class.java)

        fun start(w: MediaWatcher) {
            // Clears the earlier listener and binding first, so repeated start() calls never stack
            // listeners.
            stop(w)
            val listener = MediaSessionManager.OnActiveSessionsChangedListener { sessions ->
                pick(w, sessions ?: emptyList())
            }
            try {
                // Session changes are delivered on the main handler; registering and
                // getActiveSessions both throw SecurityException without listener access.
                manager(w).addOnActiveSessionsChangedListener(listener, component(w), w.main)
                w.sessionsListener = listener
                // Binds the sessions that are already active instead of waiting for the first
                // change.
                pick(w, manager(w).getActiveSessions(component(w)))
            } catch (e: SecurityException) {
                HeadLog.add("Нет доступа к плееру: ${e.message}")
            }
        }

        fun stop(w: MediaWatcher) {
            (w.sessionsListener as? MediaSessionManager.OnActiveSessionsChangedListener)?.let {
                manager(w).removeOnActiveSessionsChangedListener(it)
            }
            w.sessionsListener = null
            unbind(w)
        }

        fun handle(w: MediaWatcher, code: Int): Boolean {
            val c = w.controller as? MediaController ?: return false
            val tc = c.transportControls
            when (code) {
                2 -> tc.skipToNext()
                3 -> tc.skipToPrevious()
                // Pauses only when the state is STATE_PLAYING; any other or missing state leads to
                // play().
                17 -> if (c.playbackState?.state == PlaybackState.STATE_PLAYING) tc.pause() else tc.play()
                else -> return false
            }
            HeadLog.add("Плеер ${c.packageName}: команда $code")
            return true
        }

        /** Выбор сессии: играющая, иначе Я.Музыка, иначе первая попавшаяся. */
        fun pick(w: MediaWatcher, sessions: List<MediaController>) {
            // Priority example: with A paused and B playing, B is chosen; if none is playing, the
            // first whose package starts with YANDEX_MUSIC; otherwise the first session; an empty
            // list gives null.
            val chosen = sessions.firstOrNull {
                it.playbackState?.state == PlaybackState.STATE_PLAYING
            } ?: sessions.firstOrNull { it.packageName.startsWith(YANDEX_MUSIC) }
            ?: sessions.firstOrNull()
            // An unchanged session token means there is nothing to rebind; null equals null too,
            // so an empty list with nothing bound publishes nothing again.
            if (chosen?.sessionToken == (w.controller as? MediaController)?.sessionToken) return
            unbind(w)
            if (chosen == null) {
                w.onMedia(null)
                return
            }
            val cb = object : MediaController.Callback() {
                override fun onPlaybackStateChanged(state: PlaybackState?) = publish(w, chosen)
                override fun onMetadataChanged(metadata: MediaMetadata?) = publish(w, chosen)
                // When the bound session ends, the active sessions are re-queried so pick can move
                // to another session or publish null.
                override fun onSessionDestroyed() {
                    try {
                        pick(w, manager(w).getActiveSessions(component(w)))
                    } catch (e: SecurityException) {
                        HeadLog.add("Нет доступа к плееру: ${e.message}")
                    }
                }
            }
            chosen.registerCallback(cb, w.main)
            w.controller = chosen
            w.callback = cb
            // Publishes the current state at once rather than waiting for the first callback.
            publish(w, chosen)
        }

        /**
         * Unregisters the callback from the old controller before dropping it, so a replaced
         * session stops calling publish.
         */
        private fun unbind(w: MediaWatcher) {
            (w.controller as? MediaController)?.let { c -> (w.callback as? MediaController.Callback)?.let { c.unregisterCallback(it) } }
            w.controller = null
            w.callback = null
        }

        /**
         * Missing metadata gives a null title and artist; playing is true only for STATE_PLAYING.
         */
        fun publish(w: MediaWatcher, c: MediaController) {
            val meta = c.metadata
            w.onMedia(
                StateEventMedia(
                    title = meta?.getString(MediaMetadata.METADATA_KEY_TITLE),
                    artist = meta?.getString(MediaMetadata.METADATA_KEY_ARTIST),
                    app = c.packageName,
                    playing = c.playbackState?.state == PlaybackState.STATE_PLAYING,
                )
            )
        }
    }

    private companion object {
        /** Команда руля -> системная медиакнопка. */
        val MEDIA_KEYS = mapOf(
            2 to KeyEvent.KEYCODE_MEDIA_NEXT,
            3 to KeyEvent.KEYCODE_MEDIA_PREVIOUS,
            17 to KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
        )
    }
}
