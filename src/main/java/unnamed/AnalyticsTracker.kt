package unnamed

import timber.log.Timber

/** Records usage events. There is no tracking service: events go to the debug log. */
class AnalyticsTracker {
    fun logEvent(event: String) {
        // Formatted by Timber. Nothing is written when no tree is planted.
        Timber.d("event: %s", event)
    }
}
