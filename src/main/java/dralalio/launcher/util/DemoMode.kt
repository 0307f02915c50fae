package dralalio.launcher.util

/**
 * Demo mode, for showing the launcher: a fixed clock and date, media suggestions as if audio
 * were connected, and no Sesame integration. It lasts until the process ends.
 */
object DemoMode {

    /**
     * Volatile, so a start on one thread is seen by the others. Nothing sets it back to false.
     */
    @Volatile
    private var active = false

    fun start() {
        active = true
    }

    fun isDemoMode(): Boolean = active

    fun isDemoTime(): Boolean = active

    fun isDemoDate(): Boolean = active

    fun isBluetoothAvailable(): Boolean = active
}
