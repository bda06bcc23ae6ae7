/*
 * Drives the head end to end under Robolectric against a FakeRelay. Each test checks what reaches
 * the relay, the prefs, HeadStatus, the screen or the app's broadcasts. Robolectric runs the main
 * looper only when asked, so next and await idle it while they wait. deliverStarts replays every
 * service start the app queued after a menu action. Two tests skip the service: the TLS test
 * builds the client alone, and the last test calls CarCommands directly.
 */
package ru.lorvedex.carlink.head

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import com.szchoiceway.canbus.CarAirState
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import okhttp3.OkHttpClient
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import ru.lorvedex.carlink.protocol.CodedCommand
import ru.lorvedex.carlink.protocol.FakeRelay
import ru.lorvedex.carlink.protocol.RelayClient
import ru.lorvedex.carlink.protocol.Role
import ru.lorvedex.carlink.protocol.StateEventAir
import ru.lorvedex.carlink.protocol.StateEventMedia
import ru.lorvedex.carlink.protocol.Wire

@RunWith(RobolectricTestRunner::class)
class CarLinkServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * These are the same preferences the service and activity read, so tests set state here before
     * startHead and check it afterwards.
     */
    private val prefs = HeadPrefs(app)
    /**
     * Each test instance gets its own FakeRelay on a free port, closed in tearDown.
     */
    private val relay = FakeRelay()
    private lateinit var activity: ActivityController<MainActivity>
    private lateinit var service: ServiceController<CarLinkService>

    /** Launches MainActivity and runs the service it asked for, as the system would. */
    private fun startHead() {
        // Set before the activity is built, so the screen and the service's first relay.start both
        // use the fake relay.
        prefs.server = relay.url
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        // startCommand with start id 1 runs onStartCommand, which connects.
        service = Robolectric.buildService(CarLinkService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        // The head's first message must be its registration under the UUID from prefs.
        assertEquals(Wire.register(Role.HEAD, prefs.uuid), next())
    }

    /** Hands the service each start the app asked for since, as the system would. */
    private fun deliverStarts() {
        // Idling first runs pending looper work, which may queue further starts.
        idle()
        // The elvis return leaves the function once no start is queued; each intent keeps its
        // action, so a restart reaches onStartCommand as one.
        while (true) service.withIntent(shadowOf(app).nextStartedService ?: return).startCommand(0, 2)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun next() = relay.next(::idle)
    private fun await(what: String, done: () -> Boolean) {
        // Up to 200 rounds of 50 ms, about ten seconds, idling the looper before each check.
        repeat(200) { idle(); if (done()) return; Thread.sleep(50) }
        throw AssertionError(what)
    }

    private fun menu(id: Int) = activity.get().menu(id)
    private fun text(id: Int) = activity.get().findViewById<TextView>(id).text.toString()

    @After
    fun tearDown() {
        // One test never calls startHead, and a test that fails early may not reach it.
        if (::service.isInitialized) service.destroy()
        relay.close()
    }

    @Test
    fun registersAsHeadAndStatusFollows() {
        startHead()
        // Once connected, and before any phone message, the status line waits for the phone.
        await("connected") { text(R.id.status) == "Ожидание телефона" }
        // The relay sends the head a phone registration on the same UUID, which is enough to mark
        // the phone online.
        relay.send(Wire.register(Role.PHONE, prefs.uuid))
        await("phone online") { text(R.id.status) == "Телефон на связи" }
    }

    @Test
    fun restartServerAndNewCodeReconnect() {
        startHead()
        // The restart menu shows a toast and queues a start with the restart action; once
        // delivered, the head registers again over a second connection.
        menu(R.id.menu_restart)
        assertEquals("Связь перезапущена", ShadowToast.getTextOfLatestToast())
        deliverStarts()
        assertEquals(Wire.register(Role.HEAD, prefs.uuid), next())
        assertEquals(2, relay.connections)

        val other = FakeRelay()
        try {
            // The dialog's view is the address field; the new address points at a second
            // FakeRelay, which must receive the registration.
            menu(R.id.menu_server)
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            (shadowOf(dialog).view as TextView).text = other.url
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            deliverStarts()
            assertEquals(Wire.register(Role.HEAD, prefs.uuid), other.next(::idle))
            assertEquals("Сервер: ${other.url}", text(R.id.server))
        } finally {
            other.close()
        }

        // Written straight to prefs with no restart; the start queued by the new-code dialog below
        // makes onStartCommand pick it up.
        prefs.server = relay.url
        val old = prefs.uuid
        menu(R.id.menu_new_code)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        deliverStarts()
        // The new-code dialog replaced the UUID, the relay gets a registration under the new one,
        // and the screen shows its first 8 characters.
        assertFalse(old == prefs.uuid)
        assertEquals(Wire.register(Role.HEAD, prefs.uuid), next())
        assertEquals("Код: ${prefs.uuid.take(8)}", text(R.id.code))
    }

    @Test
    fun phoneCommandsReachTheCar() {
        val air = StateEventAir(acModeEnabled = true, tempAtLeft = "21")
        prefs.lastAir = air
        prefs.lastVolume = 18
        startHead()
        // Command 's' 0 makes the service upload the saved climate, then the volume, then the
        // track, which is empty while nothing plays.
        relay.send(Wire.coded('s', 0))
        assertEquals(Wire.air(air), next())
        assertEquals(Wire.volume(18), next())
        assertEquals(Wire.media(HeadStatus.media ?: StateEventMedia()), next())
        assertTrue(HeadStatus.phoneOnline)

        // Sent in this order over one socket; 'x' 5 is unknown and is only logged.
        for ((mode, extra) in listOf('c' to 3, 'l' to 1, 'm' to 99, 'v' to 55, 'v' to -1, 'm' to 17, 'x' to 5, 'o' to 0))
            relay.send(Wire.coded(mode, extra))
        // Drains started activities until one has the home category; the broadcast checks below
        // run only after that.
        await("home") { generateSequence { shadowOf(app).nextStartedActivity }.any { it.hasCategory(Intent.CATEGORY_HOME) } }
        val sent = shadowOf(app).broadcastIntents
        // For each broadcast with the action, this gives the value under the key, or null where
        // that broadcast lacks the key.
        fun extra(action: String, key: String) = sent.filter { it.action == action }.map { it.extras!!.get(key) }
        // Expects one climate key broadcast carrying 3, then CAN key broadcasts with the launch
        // key for index 1 followed by 99.
        assertEquals(listOf(3), extra("TeslaRemote.CAR_AIR_KEY_KEY", "car_key_value"))
        assertEquals(listOf(ChoiceWay.LAUNCH_KEYS[1], 99),
            extra("com.choiceway.eventcenter.EventUtils.ZXW_CAN_KEY_EVT", "com.choiceway.eventcenter.EventUtils.ZXW_CAN_KEY_EVT_EXTRA"))
        // Both lists read the same two volume-action broadcasts by position: the first carries 22
        // under the level key only, the second carries 1 under the other key only.
        assertEquals(listOf(22, null), extra("android.systemui.toapp.data", "yinliangzhi"))
        assertEquals(listOf(null, 1), extra("android.systemui.toapp.data", "jingyin"))
        assertTrue(HeadLog.text().contains("Плеер: медиакнопка 85"))
        assertTrue(HeadLog.text().contains("← x5: неизвестная команда"))
    }

    @Test
    fun climateAndVolumeBroadcastsReachThePhone() {
        startHead()
        // A unit climate state broadcast to the app reaches the exported receiver; the expected
        // payload is built with the same CarCommands.toWire.
        val state = CarAirState().apply { bAcOn = true; byFunStrength = 5; m_byLeftTemp = "20.5"; m_OutSideTemp = -4 }
        app.sendBroadcast(Intent(ChoiceWay.AIR_ACTION).putExtra(ChoiceWay.AIR_EXTRA, state))
        val air = CarCommands.toWire(state)
        assertEquals(Wire.air(air), next())
        // The service saves the state, and its toString becomes the debug dialog's message.
        assertEquals(air, prefs.lastAir)
        menu(R.id.menu_debug)
        assertEquals(air.toString(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        // A volume broadcast with level 30 is sent on and saved.
        app.sendBroadcast(Intent("android.systemui.toapp.data").putExtra("yinliangzhi", 30))
        assertEquals(Wire.volume(30), next())
        assertEquals(30, prefs.lastVolume)
    }

    @Test
    fun playingTrackReachesStatusAndPhone() {
        val component = ComponentName(app, PlayerAccessService::class.java).flattenToString()
        // MediaSessionManager lists sessions only for an enabled notification listener, so
        // PlayerAccessService is enabled before the service starts.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", component)
        startHead()
        val manager = app.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
        val controller = MediaController(app, MediaSession(app, "player").sessionToken)
        shadowOf(controller).setMetadata(MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, "Трек").putString(MediaMetadata.METADATA_KEY_ARTIST, "Артист").build())
        shadowOf(manager).addController(controller)
        // The track's app field is the controller's package name.
        val track = StateEventMedia(title = "Трек", artist = "Артист", app = controller.packageName)
        assertEquals(Wire.media(track), next())
        assertEquals(track, HeadStatus.media)

        // Removing the controller and destroying its session leaves no track: an empty media
        // message goes out and HeadStatus.media becomes null.
        shadowOf(manager).clearControllers()
        shadowOf(controller).executeOnSessionDestroyed()
        assertEquals(Wire.media(StateEventMedia()), next())
        assertNull(HeadStatus.media)
    }

    @Test
    fun clientTrustsBundledRootAndRefusesSelfSigned() {
        // An empty system store, so only the bundled ISRG Root X1 can be trusted.
        val empty = java.io.File.createTempFile("empty", ".p12").apply { deleteOnExit() }
        // The properties point the default trust store at this empty file only while the client is
        // built; they are cleared in finally so later tests see the normal store.
        KeyStore.getInstance("PKCS12").apply { load(null, null) }.store(empty.outputStream(), "x".toCharArray())
        val props = mapOf("javax.net.ssl.trustStore" to empty.path, "javax.net.ssl.trustStoreType" to "PKCS12",
            "javax.net.ssl.trustStorePassword" to "x")
        props.forEach { (k, v) -> System.setProperty(k, v) }
        val trust = try {
            Tls.client(app, OkHttpClient.Builder()).build().x509TrustManager!!
        } finally {
            props.keys.forEach(System::clearProperty)
        }
        val isrg = app.resources.openRawResource(R.raw.isrg_root_x1)
            .use { CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate }
        // The trust manager accepts exactly one issuer, the bundled root.
        assertEquals(listOf(isrg), trust.acceptedIssuers.toList())
        // A chain of the root alone passes.
        trust.checkServerTrusted(arrayOf(isrg), "RSA")
        val selfSigned = HeldCertificate.Builder().commonName("relay.test").build().certificate
        // A self-signed certificate must throw CertificateException; the AssertionError thrown
        // inside try is not caught, since it is not a CertificateException.
        try {
            trust.checkServerTrusted(arrayOf(selfSigned), "ECDHE_ECDSA")
            throw AssertionError("self-signed chain trusted")
        } catch (expected: CertificateException) {
        }
    }

    @Test
    fun carCommandsDeclineWhatTheCarCannotDo() {
        // Built without the service, with a watcher whose callback does nothing.
        val commands = CarCommands(app, MediaWatcher(app) {})
        var uploads = 0
        // 'x' is unknown, 'l' 99 lies outside LAUNCH_KEYS, whose indices run 0 to 3, and 'o' is
        // accepted with 0 in the test above but must be declined with 1.
        for (cmd in listOf(CodedCommand('x', 0), CodedCommand('o', 1), CodedCommand('l', 99)))
            assertFalse(cmd.toString(), commands.execute(cmd) { uploads++ })
        // Declined commands upload nothing, broadcast nothing and start no activity.
        assertEquals(0, uploads)
        assertTrue(shadowOf(app).broadcastIntents.isEmpty())
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
