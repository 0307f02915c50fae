package unnamed

import dralalio.launcher.core.LauncherActivity

/**
 * Registered when the user opens the New Year card: when the New Year offer event arrives it
 * opens the pro upgrade.
 */
class NewYearListener(private val launcher: LauncherActivity) {

    fun onNewYearEvent() {
        launcher.sessionTracker.showDialog(DialogType.LAUNCH_PRO_UPGRADE)
    }
}
