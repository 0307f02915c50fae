package unnamed

import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.util.DemoMode

/**
 * Starts demo mode from the "/demo" search command; the clock shows the demo time from its next
 * update on.
 */
class DemoController(private val launcher: LauncherActivity) {

    /**
     * Each call logs one demo_mode event.
     */
    fun start() {
        DemoMode.start()
        launcher.analytics.logEvent("demo_mode")
    }
}
