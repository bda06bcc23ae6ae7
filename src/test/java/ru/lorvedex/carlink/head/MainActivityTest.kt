/*
 * Tests MainActivity under Robolectric: the pair QR and labels, the status line and player card
 * that follow HeadStatus, and each settings menu item. The top-level menu extension is shared with
 * CarLinkServiceTest. It fires the latest popup's click listener with the chosen item, bypassing
 * the popup UI, then idles the looper. launch stores a wss server first, which makes the QR carry
 * the https pair link.
 */
package ru.lorvedex.carlink.head

import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import ru.lorvedex.carlink.protocol.RelayClient
import ru.lorvedex.carlink.protocol.StateEventAir
import ru.lorvedex.carlink.protocol.StateEventMedia

/** Picks a menu item as a user does: the settings button, then the item in its popup. */
fun MainActivity.menu(id: Int) {
    findViewById<View>(R.id.settings).performClick()
    val popup = ShadowPopupMenu.getLatestPopupMenu()
    shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(id))
    // Idled so dialogs, toasts and started activities exist when the caller checks.
    shadowOf(Looper.getMainLooper()).idle()
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = HeadPrefs(app)

    private fun launch(): MainActivity {
        prefs.server = "wss://relay.test"
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun showsPairQrServerAndCode() {
        val activity = launch()
        // The QR is a bitmap; its pixels are read back and decoded with ZXing to check the encoded
        // text.
        val bitmap = (activity.findViewById<ImageView>(R.id.qr).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val qr = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))))
        assertEquals("https://relay.test/pair?uuid=${prefs.uuid}", qr.text)
        assertEquals("Сервер: wss://relay.test", activity.text(R.id.server))
        assertEquals("Код: ${prefs.uuid.take(8)}", activity.text(R.id.code))
        // Showing the screen also starts CarLinkService.
        assertEquals(Intent(app, CarLinkService::class.java).component, shadowOf(app).nextStartedService.component)
    }

    @Test
    fun firstLaunchShowsTheBuildsDefaultServer() {
        // With no server stored, the label falls back to the build's default.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Сервер: ${BuildConfig.DEFAULT_SERVER}", activity.text(R.id.server))
    }

    @Test
    fun statusLineAndPlayerCardFollowHeadStatus() {
        val activity = launch()
        // Idles first, since HeadStatus changes reach the views only after queued looper work
        // runs, then checks the text and the status dot's color.
        fun check(text: String, color: Int) {
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(text, activity.text(R.id.status))
            val dot = activity.findViewById<View>(R.id.status_dot).background as GradientDrawable
            assertEquals(activity.getColor(color), dot.color!!.defaultColor)
        }
        HeadStatus.relay = RelayClient.State.STOPPED
        check("Нет связи с сервером", R.color.status_bad)
        HeadStatus.relay = RelayClient.State.CONNECTING
        check("Подключение к серверу…", R.color.status_wait)
        HeadStatus.relay = RelayClient.State.CONNECTED
        check("Ожидание телефона", R.color.status_ok)
        HeadStatus.phoneOnline = true
        check("Телефон на связи", R.color.status_ok)
        // Relay state comes first: with phoneOnline still true, a reconnect shows the connecting
        // line again.
        HeadStatus.relay = RelayClient.State.CONNECTING
        check("Подключение к серверу…", R.color.status_wait)

        // The card shows "artist — title", and it hides when the title is missing, even if an
        // artist is set.
        HeadStatus.media = StateEventMedia(title = "Трек", artist = "Артист")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.player_card).visibility)
        assertEquals("Артист — Трек", activity.text(R.id.player))
        HeadStatus.media = StateEventMedia(artist = "Артист")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.player_card).visibility)
    }

    @Test
    fun debugAndLogMenus() {
        val activity = launch()
        HeadStatus.setAirDebug("debug-text")
        activity.menu(R.id.menu_debug)
        assertEquals("debug-text", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        HeadLog.add("строка журнала")
        activity.menu(R.id.menu_log)
        // The log menu starts LogActivity; built from that intent, it shows the journal in a
        // TextView inside a scroll container. The text ends with the last line added, since each
        // line only starts with a time.
        val started = shadowOf(activity).nextStartedActivity
        val log = Robolectric.buildActivity(LogActivity::class.java, started).setup().get()
        val scroll = log.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val text = scroll.getChildAt(0) as TextView
        assertTrue(text.text.toString(), text.text.endsWith("строка журнала"))
    }

    @Test
    fun serverDialogKeepsBadAddress() {
        val activity = launch()
        activity.menu(R.id.menu_server)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val input = shadowOf(dialog).view as EditText
        // An empty address fails the ws/wss check, so the dialog stays open with an error on the
        // field and prefs keep the old server.
        input.setText("")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(dialog.isShowing)
        assertEquals("Нужен адрес ws:// или wss:// с хостом", input.error)
        assertEquals("wss://relay.test", prefs.server)
    }

    @Test
    fun playerAccessOpensSettingsOrToasts() {
        val activity = launch()
        activity.menu(R.id.menu_player)
        // First the notification-listener settings screen is started. With checkActivities on,
        // starting an intent that no activity resolves throws, and the screen shows a toast
        // instead.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        shadowOf(app).checkActivities(true)
        activity.menu(R.id.menu_player)
        assertEquals("Настройки доступа к уведомлениям не найдены", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun lastAirSurvivesInPrefs() {
        val air = StateEventAir(climateEnabled = true, funStrength = 4, tempAtRight = "22", tempOutside = -3)
        prefs.lastAir = air
        // A fresh HeadPrefs reads what another instance wrote, and writing null clears the stored
        // climate.
        assertEquals(air, HeadPrefs(app).lastAir)
        assertNull(HeadPrefs(app).also { it.lastAir = null }.lastAir)
    }
}
