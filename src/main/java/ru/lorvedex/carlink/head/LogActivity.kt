/*
 * Shows the session log from HeadLog as selectable monospaced text in a ScrollView built in code,
 * with no layout file. The text is read once in onCreate, so entries added while the screen is
 * open appear only after it is reopened.
 */
package ru.lorvedex.carlink.head

import android.app.Activity
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.ScrollView
import android.widget.TextView

/**
 * Журнал сессии из [HeadLog]: моноширинный текст с прокруткой, открывается из меню главного экрана.
 */
class LogActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val text = TextView(this).apply {
            setTextIsSelectable(true)
            typeface = Typeface.MONOSPACE
            textSize = LOG_TEXT_SP
            // Converts dp to pixels by screen density; for example, 12 dp at density 2.0 gives 24
            // px of padding on each side.
            val pad = (PAD_DP * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
        }
        val scroll = ScrollView(this).apply { addView(text) }
        setContentView(scroll)

        text.text = HeadLog.text().ifEmpty { getString(R.string.log_empty) }

        // Прокручиваем к концу журнала.
        scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
    }

    private companion object {
        const val PAD_DP = 12
        const val LOG_TEXT_SP = 12f
    }
}
