package ru.lorvedex.carlink.protocol

/**
 * Сводка ключевых параметров климата и прочих доп. настроек.
 */
data class StateEventAir(
    val acModeEnabled: Boolean = false,
    val climateEnabled: Boolean = false,
    val dualEnabled: Boolean = false,
    val ecoEnabled: Boolean = false,
    val frontWindowHeating: Boolean = false,
    val funAutoEnabled: Boolean = false,
    val funOnFace: Boolean = false,
    val funOnFoot: Boolean = false,
    val funOnFrontWindow: Boolean = false,
    val funStrength: Int = 0,
    val hideDualIcon: Boolean = false,
    val hideFrontWindowIcon: Boolean = false,
    val maxFunStrength: Int = 0,
    val outCirclingEnabled: Boolean = false,
    val rearWindowHeating: Boolean = false,
    val tempAtLeft: String? = null,
    val tempAtRight: String? = null,
    val tempOutside: Int = 0
)
