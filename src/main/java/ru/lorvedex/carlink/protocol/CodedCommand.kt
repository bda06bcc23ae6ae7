package ru.lorvedex.carlink.protocol

/** Команда телефона голове: буква режима и числовой аргумент. */
data class CodedCommand(
    val mode: Char = ' ',
    val extra: Int = 0
)
