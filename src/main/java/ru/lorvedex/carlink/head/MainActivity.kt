/*
 * Head unit screen that shows the pairing QR, the server address, a short code, the relay and
 * phone status dot, and the current track. onCreate wires the settings button's popup menu to
 * onOptionsItemSelected, asks for notification permission on Android 13 and newer, and starts
 * CarLinkService. onResume redraws the QR from HeadPrefs and subscribes to HeadStatus, which calls
 * render at once and again after each state change through the main thread. onPause unsubscribes.
 * Menu actions that change the server or the pairing code restart the service and redraw the QR.
 */
package ru.lorvedex.carlink.head

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import ru.lorvedex.carlink.protocol.PairLink
import ru.lorvedex.carlink.protocol.RelayClient
import ru.lorvedex.carlink.protocol.StateEventMedia

/**
 * Экран головы: QR с [PairLink], строка состояния и текущий трек.
 *
 * Всё состояние берётся из [HeadStatus]; здесь только отрисовка и наблюдение.
 */
class MainActivity : Activity() {
    private lateinit var prefs: HeadPrefs
    /**
     * Kept in a field so the same instance goes to both observe and unobserve; a fresh lambda
     * would not be found in the observer set and would never be removed.
     */
    private val observer = HeadStatus.Observer { render() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        prefs = HeadPrefs(this)
        findViewById<ImageButton>(R.id.settings).apply {
            setColorFilter(resources.getColor(R.color.icon))
            setOnClickListener { v ->
                PopupMenu(this@MainActivity, v).apply {
                    menuInflater.inflate(R.menu.main, menu)
                    // Popup items go through onOptionsItemSelected, so every menu action is
                    // handled in that one place.
                    setOnMenuItemClickListener { onOptionsItemSelected(it) }
                }.show()
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Notifications need a runtime permission from Android 13; the request is made on
            // every creation, including when the permission is already granted.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
        CarLinkService.start(this)
    }

    override fun onResume() {
        super.onResume()
        // The QR is redrawn on each resume, so the screen shows the current UUID and server even
        // if they changed while it was hidden.
        renderQr()
        // observe calls render immediately, so the status is correct before the first change
        // arrives.
        HeadStatus.observe(observer)
    }

    override fun onPause() {
        HeadStatus.unobserve(observer)
        super.onPause()
    }

    /** Рисует QR пары, адрес сервера и короткий код. */
    private fun renderQr() {
        val link = prefs.pairLink
        // Uses the web URL when webUrl returns non-null, otherwise falls back to the URI form of
        // the link.
        val content = link.webUrl() ?: link.toUri()
        findViewById<ImageView>(R.id.qr).setImageBitmap(qr(content, QR_SIZE_PX))
        findViewById<TextView>(R.id.server).text = getString(R.string.server_value, prefs.server)
        // Shows only the first 8 characters of the UUID; for example, "3f2a9c1e-..." becomes
        // "3f2a9c1e".
        findViewById<TextView>(R.id.code).text = getString(R.string.code_value, link.uuid.take(SHORT_CODE))
    }

    /** Наблюдатель вызывает на каждом изменении состояния. */
    private fun render() {
        val (text, color) = when {
            // Any relay state other than CONNECTED or CONNECTING counts as stopped. Only a
            // connected relay shows the phone state, and both of its variants use the ok colour.
            HeadStatus.relay != RelayClient.State.CONNECTED ->
                if (HeadStatus.relay == RelayClient.State.CONNECTING)
                    R.string.status_connecting to R.color.status_wait
                else R.string.status_stopped to R.color.status_bad

            HeadStatus.phoneOnline -> R.string.status_phone to R.color.status_ok
            else -> R.string.status_waiting_phone to R.color.status_ok
        }
        findViewById<TextView>(R.id.status).setText(text)
        // A new oval drawable is built on each render, tinted with the chosen status colour.
        findViewById<View>(R.id.status_dot).setBackgroundDrawable(GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(resources.getColor(color))
        })

        val media = HeadStatus.media
        val title = media?.title
        // The card is hidden when there is no media or the media has no title; an artist without a
        // title is not shown.
        findViewById<View>(R.id.player_card).visibility = if (title != null) View.VISIBLE else View.GONE
        if (title != null) {
            // For example, artist "A" and title "B" give "A — B"; with a null artist only "B" is
            // shown.
            findViewById<TextView>(R.id.player).text =
                listOfNotNull(media.artist, title).joinToString(" — ")
        }
    }

    /**
     * Each handled item returns true; unknown ids fall through to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.menu_restart -> {
            CarLinkService.restart(this)
            Toast.makeText(this, R.string.restarted, Toast.LENGTH_SHORT).show()
            true
        }
        R.id.menu_debug -> {
            AlertDialog.Builder(this)
                .setTitle(R.string.menu_debug)
                .setMessage(HeadStatus.lastAirDebug ?: getString(R.string.debug_empty))
                .setPositiveButton(android.R.string.ok, null)
                .show()
            true
        }
        R.id.menu_log -> {
            startActivity(Intent(this, LogActivity::class.java))
            true
        }
        R.id.menu_server -> {
            editServer()
            true
        }
        R.id.menu_new_code -> {
            confirmNewCode()
            true
        }
        R.id.menu_player -> {
            openPlayerAccess()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /** Диалог смены адреса relay-сервера; адрес проверяется только по формату. */
    private fun editServer() {
        val input = EditText(this).apply {
            setText(prefs.server)
            // The URI variation gives a keyboard suited to typing addresses.
            inputType = InputType.TYPE_TEXT_VARIATION_URI or InputType.TYPE_CLASS_TEXT
            setSingleLine()
        }
        // Обработчик кнопки ставится после показа, чтобы неверный адрес не закрывал диалог.
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.menu_server)
            .setMessage(R.string.server_hint)
            .setView(input)
            .setPositiveButton(R.string.save, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val url = input.text.toString().trim()
                // Invalid input sets an error on the field and returns without dismissing, so the
                // user can correct it.
                if (!PairLink.isServerUrl(url)) {
                    input.error = getString(R.string.server_invalid)
                    return@setOnClickListener
                }
                prefs.server = url
                // Перезапускаем сервис, чтобы relay подключился к новому адресу.
                CarLinkService.restart(this)
                // Redrawn because the pair link in the QR includes the server address.
                renderQr()
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    /** Спрашивает подтверждение и выпускает новый код пары. */
    private fun confirmNewCode(): AlertDialog =
        AlertDialog.Builder(this)
            .setTitle(R.string.menu_new_code)
            .setMessage(R.string.new_code_warning)
            .setPositiveButton(R.string.new_code_confirm) { _, _ ->
                prefs.newUuid()
                CarLinkService.restart(this)
                // The QR is rebuilt from the UUID that newUuid just stored, and the service is
                // restarted as it is after a server change.
                renderQr()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()

    /** Открывает системные настройки доступа к уведомлениям. */
    private fun openPlayerAccess() {
        // The Settings constant exists only from API 22; older versions use the same action as a
        // literal string.
        val action = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
            Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS
        else "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"
        try {
            // If no activity handles the intent, startActivity throws ActivityNotFoundException, a
            // RuntimeException, which becomes a toast here.
            startActivity(Intent(action))
        } catch (_: RuntimeException) {
            Toast.makeText(this, R.string.player_settings_missing, Toast.LENGTH_LONG).show()
        }
    }

    private companion object {
        const val QR_SIZE_PX = 640
        const val SHORT_CODE = 8

        fun qr(text: String, size: Int): Bitmap {
            // Produces a size×size bit matrix with a one-module quiet zone, encoding the text as
            // UTF-8.
            val bits = QRCodeWriter().encode(
                text, BarcodeFormat.QR_CODE, size, size,
                mapOf(EncodeHintType.MARGIN to 1, EncodeHintType.CHARACTER_SET to "UTF-8"),
            )
            // RGB_565: QR чёрно-белый, альфа-канал не нужен.
            val pixels = IntArray(size * size) { i ->
                if (bits[i % size, i / size]) Color.BLACK else Color.WHITE
            }
            // Pixels are in row-major order, with index i mapping to x = i % size and y = i /
            // size. At 640 px, RGB_565 takes 640×640×2 = 819200 bytes, half of ARGB_8888.
            return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.RGB_565)
        }
    }
}
