/*
 * Runs as a foreground service that links the head unit to the relay. In onCreate it sets up three
 * sources: a receiver for climate and volume broadcasts, a MediaWatcher for the playing track, and
 * a RelayClient for phone commands. Car-side changes are saved in HeadPrefs and pushed to the
 * relay at once. Phone commands go through CarCommands, whose upload callback resends the saved
 * climate, volume and track. Every start command calls relay.start with the server and UUID
 * currently in prefs, so start and restart both pass through onStartCommand; onDestroy tears the
 * three sources down.
 */
package ru.lorvedex.carlink.head

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import com.szchoiceway.canbus.CarAirState
import okhttp3.OkHttpClient
import ru.lorvedex.carlink.protocol.Command
import ru.lorvedex.carlink.protocol.RelayClient
import ru.lorvedex.carlink.protocol.Role
import ru.lorvedex.carlink.protocol.StateEventMedia
import ru.lorvedex.carlink.protocol.Wire

/**
 * Фоновый сервис головы: держит канал к relay, исполняет команды телефона и шлёт ему
 * климат, громкость и текущий трек.
 */
class CarLinkService : Service() {
    /**
     * All four are created in onCreate and must not be touched before it runs; the relay listener
     * and the receiver both reach them.
     */
    private lateinit var prefs: HeadPrefs
    private lateinit var relay: RelayClient
    private lateinit var media: MediaWatcher
    private lateinit var commands: CarCommands

    /**
     * Registered in onCreate and unregistered in onDestroy; a climate extra that is missing or of
     * another type is dropped by the safe cast.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                ChoiceWay.AIR_ACTION ->
                    (intent.getSerializableExtra(ChoiceWay.AIR_EXTRA) as? CarAirState)?.let(::onAir)
                VOLUME_ACTION -> {
                    // A mute broadcast carries no level and leaves the saved volume as it is.
                    val volume = intent.getIntExtra(VOLUME_EXTRA, -1)
                    if (volume >= 0) onVolume(volume)
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        prefs = HeadPrefs(this)
        // The head registers under Role.HEAD with the TLS setup from Tls.client. Commands are
        // handed to HeadStatus.post rather than being run inside the listener call.
        relay = RelayClient(Tls.client(this, OkHttpClient.Builder()).build(), Role.HEAD, object : RelayClient.Listener {
            override fun onCommand(command: Command) = HeadStatus.post { onPhone(command) }
            override fun onStateChanged(state: RelayClient.State) {
                // Mirrored into HeadStatus for the status line, and logged.
                HeadStatus.relay = state
                HeadLog.add("Связь с сервером: $state")
            }
        })
        // Each track change, including null when nothing plays, updates HeadStatus and is sent at
        // once; null goes out as an empty StateEventMedia.
        media = MediaWatcher(this) {
            HeadStatus.media = it
            relay.send(Wire.media(it ?: StateEventMedia()))
        }
        commands = CarCommands(this, media)
        val filter = IntentFilter(ChoiceWay.AIR_ACTION).apply { addAction(VOLUME_ACTION) }
        // The unit's broadcasts come from other apps, so the receiver is exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(receiver, filter, RECEIVER_EXPORTED)
        else registerReceiver(receiver, filter)
        // On Android 8 and later, launch uses startForegroundService, which obliges the service to
        // call startForeground soon after it is created.
        startForeground(NOTIFICATION_ID, notification())
        media.start()
        // start runs now, and again from the callback passed to grantAccess.
        media.grantAccess { media.start() }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs on the first start and on every restart, so a server or UUID changed in prefs takes
        // effect here.
        relay.start(prefs.server, prefs.uuid)
        // Only the restart action forces an immediate reconnect; a plain start leaves the
        // connection to relay.start.
        if (intent?.action == ACTION_RESTART) relay.reconnectNow()
        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent, which the safe call above tolerates.
        return START_STICKY
    }

    override fun onDestroy() {
        relay.shutdown()
        media.stop()
        // Must pair with the registerReceiver in onCreate, since unregistering a receiver that is
        // not registered throws.
        unregisterReceiver(receiver)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /** Сообщение с телефона: отметка «на связи» и исполнение команды. */
    private fun onPhone(command: Command) {
        // Any message from the phone marks it online, even one that carries no coded command, such
        // as a registration.
        HeadStatus.phoneOnline = true
        val coded = command.data?.coded ?: return
        // execute reports whether it handled the command and may call uploadState back.
        val done = commands.execute(coded, ::uploadState)
        // For mode 'x' and extra 5, a declined command logs "← x5: неизвестная команда".
        HeadLog.add("← ${coded.mode}${coded.extra}" + if (done) "" else ": неизвестная команда")
    }

    /** Отправляет телефону сохранённый климат, громкость и текущий трек. */
    private fun uploadState() {
        // Skipped while no climate is saved, and a volume below zero is skipped too; the track is
        // always sent, empty when nothing plays.
        prefs.lastAir?.let { relay.send(Wire.air(it)) }
        prefs.lastVolume.takeIf { it >= 0 }?.let { relay.send(Wire.volume(it)) }
        relay.send(Wire.media(HeadStatus.media ?: StateEventMedia()))
    }

    private fun onAir(state: CarAirState) {
        val air = CarCommands.toWire(state)
        // Saved before sending so a later uploadState can resend it.
        prefs.lastAir = air
        HeadStatus.setAirDebug(air.toString())
        relay.send(Wire.air(air))
    }

    private fun onVolume(volume: Int) {
        // Only levels of zero or more get here, so a saved value is never the -1 that uploadState
        // skips.
        prefs.lastVolume = volume
        relay.send(Wire.volume(volume))
    }

    private fun notification(): Notification {
        // Channels exist from Android 8 on, and there a notification needs one; IMPORTANCE_LOW
        // keeps it silent.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW)
            )
            Notification.Builder(this, CHANNEL_ID)
        } else Notification.Builder(this)
        // Tapping opens MainActivity; from Android 12 on, a PendingIntent must state its
        // mutability.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        // Ongoing, so it cannot be swiped away while the service runs.
        return builder
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.notification_text))
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val ACTION_RESTART = "ru.lorvedex.carlink.head.RESTART"
        private const val CHANNEL_ID = "carlink"
        /**
         * Passed to startForeground, which does not accept 0.
         */
        private const val NOTIFICATION_ID = 1
        /**
         * Action and extra of the unit's volume broadcast, read by the receiver.
         */
        private const val VOLUME_ACTION = "android.systemui.toapp.data"
        private const val VOLUME_EXTRA = "yinliangzhi"

        /** Запускает сервис, если он ещё не запущен. */
        fun start(context: Context) = launch(context, Intent(context, CarLinkService::class.java))

        /** Перечитывает настройки и сразу переподключается к relay. */
        fun restart(context: Context) =
            launch(context, Intent(context, CarLinkService::class.java).setAction(ACTION_RESTART))

        private fun launch(context: Context, intent: Intent) {
            // From Android 8 on, a background app cannot use startService, and the foreground
            // start is honoured because onCreate calls startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent)
            else context.startService(intent)
        }
    }
}
