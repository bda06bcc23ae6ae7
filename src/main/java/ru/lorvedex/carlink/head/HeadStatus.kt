package ru.lorvedex.carlink.head

import android.os.Handler
import android.os.Looper
import ru.lorvedex.carlink.protocol.RelayClient
import ru.lorvedex.carlink.protocol.StateEventMedia

/**
 * Живое состояние головы, которое читает [MainActivity] — синглтон в процессе.
 */
object HeadStatus {
    private val main = Handler(Looper.getMainLooper())
    private val observers = mutableSetOf<Observer>()

    /**
     * Backing field kept separate so the relay setter can clear it without a second notification.
     */
    @Volatile
    private var phoneOnlineState = false

    /** Сидит ли у головы телефон поверх канала. */
    var phoneOnline: Boolean
        get() = phoneOnlineState
        set(value) {
            phoneOnlineState = value
            notifyObservers()
        }

    @Volatile
    var relay: RelayClient.State = RelayClient.State.STOPPED
        set(value) {
            field = value
            // Без канала телефон на связи быть не может; наблюдателей оповещаем один раз ниже.
            if (value != RelayClient.State.CONNECTED) phoneOnlineState = false
            notifyObservers()
        }

    @Volatile
    var media: StateEventMedia? = null
        set(value) {
            field = value
            notifyObservers()
        }

    /** Отладочный текст о последнем `air`, показывается в меню отладки. */
    @Volatile
    var lastAirDebug: String? = null
        private set

    /** Запоминает отладочный текст и оповещает наблюдателей. */
    fun setAirDebug(text: String) {
        lastAirDebug = text
        notifyObservers()
    }

    /** Подписывает наблюдателя и сразу вызывает его колбэк. */
    fun observe(observer: Observer) {
        // A set, so observing twice with the same instance still yields one callback per change.
        observers.add(observer)
        // The first callback runs on the caller's thread right away, so observe must be called on
        // the main thread.
        observer.onChanged()
    }

    /** Отписывает UI при паузе, чтобы невидимый экран не получал обновлений. */
    fun unobserve(observer: Observer) {
        observers.remove(observer)
    }

    /** Выполняет блок в основном потоке. */
    fun post(block: () -> Unit) { main.post(block) }

    /**
     * Setters may run on any thread; observers are always called on the main thread. Iterating a
     * copy lets a callback unobserve itself without breaking the loop.
     */
    private fun notifyObservers() = main.post {
        observers.toList().forEach { it.onChanged() }
    }

    fun interface Observer {
        /** Вызывается при изменении состояния. */
        fun onChanged()
    }
}
