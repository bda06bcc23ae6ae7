package ru.lorvedex.carlink.head

/** Константы головного устройства: коды CAN-клавиш запуска и широковещание климата. */
object ChoiceWay {
    /** Индекс запуска с телефона → код CAN-клавиши головы. */
    val LAUNCH_KEYS: Map<Int, Int> = mapOf(
        0 to 1,  // навигация
        1 to 2,  // музыка
        2 to 3,  // радио
        3 to 4,  // телефон
    )

    /** Широковещание головы с состоянием климата. */
    const val AIR_ACTION = "com.choiceway.eventcenter.EventUtils.ZXW_CAN_AIR_EVT"

    /** Extra с [com.szchoiceway.canbus.CarAirState] в [AIR_ACTION]. */
    const val AIR_EXTRA = "com.choiceway.eventcenter.EventUtils.ZXW_CAN_AIR_EVT_EXTRA"
}
