package unnamed

import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.util.SystemStateTracker

/**
 * Runs once on construction. APP_ICONS drops the loaded app icons and marks every stored app as
 * changed, so the installed-apps check stores each app again with its icon loaded anew.
 */
class ReloadTask(launcher: LauncherActivity, type: Type) {

    enum class Type { APP_ICONS }

    init {
        when (type) {
            Type.APP_ICONS -> {
                // Cleared first so apps stored again cannot reuse a cached icon.
                launcher.iconCache.clear()
                // The new update time marks every stored app changed, so the check below reloads
                // all of them.
                SystemStateTracker.updateLastUpdatedDbTime(launcher)
                launcher.recentApps.checkAppsChanged()
            }
        }
    }
}
