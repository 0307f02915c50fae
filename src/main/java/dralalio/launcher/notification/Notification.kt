package dralalio.launcher.notification

/**
 * The notifier that tells the readers of a value to read it again.
 */
class Notification<T>(val notifier: Notifier) {

    /**
     * A fun interface, so a lambda can serve as the notifier.
     */
    fun interface Notifier {
        fun refresh()
    }
}
