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

    /** Runs requests made through [request]; set while a home screen can run them. */
    var requestHandler: ((SearchRequest, ItemInfo) -> Unit)? = null
    /**
     * Requests made while no session runs or no handler is set, run in order at the next start
     * that has a handler.
     */
    private val pending = ArrayDeque<Pair<SearchRequest, ItemInfo>>()

    fun addListener(listener: SearchStateListener) {
        listeners.add(listener)
        // A listener added during a session is told at once, with the session's start time.
        if (started) listener.onSearchStarted(startTime)
    }

    fun removeListener(listener: SearchStateListener) {
        listeners.remove(listener)
    }

    fun onSearchStarted(time: Long) {
        started = true
        startTime = time
        // Listeners are called on a copy, so they may add or remove themselves while being told.
        listeners.toList().forEach { it.onSearchStarted(time) }
        // Without a handler, queued requests stay queued for a later start.
        val handler = requestHandler ?: return
        while (pending.isNotEmpty()) {
            val (request, item) = pending.removeFirst()
            handler(request, item)
        }
    }

    fun onSearchStopped() {
        // Repeated stops notify only once; onSearchStarted has no such check.
        if (!started) return
        started = false
        listeners.toList().forEach { it.onSearchStopped() }
    }

    /** Restarts a running session, so listeners rebuild what they show. */
    fun refresh() {
        if (!started) return
        // Stop must come first; onSearchStopped returns early unless a session is running.
        onSearchStopped()
        onSearchStarted(System.currentTimeMillis())
    }

    /** Runs [request] for [item] now, or when the next session starts. */
    fun request(request: SearchRequest, item: ItemInfo) {
        val handler = requestHandler
        if (started && handler != null) handler(request, item) else pending.addLast(request to item)
    }

    fun cancelPending() {
        pending.clear()
    }

    fun showDialog(type: DialogType) {
        // With no handler the dialog is dropped, not queued.
        dialogHandler?.invoke(type)
    }
}
