package unnamed

import dralalio.launcher.core.AppComponents
import dralalio.launcher.util.SystemStateTracker

/**
 * Runs on construction: marks every stored app out of date and checks the installed apps again,
 * so their labels are read anew (after the locale changed).
 */
class ShortcutLabelUpdater(host: AppComponents, type: UpdateType) {

    enum class UpdateType { ALL_LABELS }

    init {
        when (type) {
            UpdateType.ALL_LABELS -> {
                // Must come before checkAppsChanged, so the check finds every stored app out of
                // date.
                SystemStateTracker.updateLastUpdatedDbTime(host)
                host.recentApps.checkAppsChanged()
            }
        }
    }
}
