package dralalio.launcher.notification

/**
 * A value with the notifier that tells its readers to read it again.
 */
class Notification<T>(val value: T, val notifier: Notifier) {

    fun interface Notifier {
        fun refresh()
    }
}
