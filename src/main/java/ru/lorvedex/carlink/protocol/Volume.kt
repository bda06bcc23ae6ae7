package ru.lorvedex.carlink.protocol

/**
 * Масштаб громкости между процентами и HU-шкалой.
 */
object Volume {
    /** Максимум HU-шкалы. */
    const val HEAD_SCALE_MAX = 40

    /** Максимум в процентах. */
    const val PERCENT_MAX = 100

    /**
     * Outside the 0..40 range, so percentToHead(MUTE) yields 0. Example: 55 percent becomes 55 *
     * 40 / 100 = 22.
     */
    const val MUTE = -1

    /** Percent (0..100) → HU-шкала 0..40. Дробная часть отбрасывается. */
    fun percentToHead(percent: Int): Int = percent.coerceIn(0, PERCENT_MAX) * HEAD_SCALE_MAX / PERCENT_MAX

    /** HU-шкала 0..40 → Percent (0..100). */
    fun headToPercent(head: Int): Int = head.coerceIn(0, HEAD_SCALE_MAX) * PERCENT_MAX / HEAD_SCALE_MAX
}
