package unnamed

/**
 * Tracks the launcher session (from the home screen being shown until it is left) and tells the
 * registered listeners when a session starts and stops.
 */
class SessionTracker {
    private val listeners = mutableListOf<SearchStateListener>()
    private var startTime = 0L
    private var started = false

    /** Shows dialogs requested through [showDialog]; set while a home screen can show them. */
    var dialogHandler: ((DialogType) -> Unit)? = null

    fun addListener(listener: SearchStateListener) {
        listeners.add(listener)
        if (started) listener.onSearchStarted(startTime)
    }

    fun removeListener(listener: SearchStateListener) {
        listeners.remove(listener)
    }

    fun onSearchStarted(time: Long) {
        started = true
        startTime = time
        listeners.toList().forEach { it.onSearchStarted(time) }
    }

    fun onSearchStopped() {
        if (!started) return
        started = false
        listeners.toList().forEach { it.onSearchStopped() }
    }

    /** Restarts a running session, so listeners rebuild what they show. */
    fun refresh() {
        if (!started) return
        onSearchStopped()
        onSearchStarted(System.currentTimeMillis())
    }

    fun showDialog(type: DialogType) {
        dialogHandler?.invoke(type)
    }
}
