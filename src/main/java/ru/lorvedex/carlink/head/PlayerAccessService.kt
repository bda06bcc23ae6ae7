package ru.lorvedex.carlink.head

import android.service.notification.NotificationListenerService

/** Пустышка: ей не нужны события уведомлений, она лишь открывает MediaSessionManager.getActiveSessions(). */
class PlayerAccessService : NotificationListenerService()
