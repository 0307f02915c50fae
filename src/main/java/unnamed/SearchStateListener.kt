package unnamed

/**
 * Told when a launcher session starts and stops; registered with the session tracker.
 */
interface SearchStateListener {
    /**
     * time is the session's start; a listener added during a session gets the original start time.
     */
    fun onSearchStarted(time: Long)
    fun onSearchStopped()
}
