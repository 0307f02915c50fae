package unnamed

import dralalio.launcher.ui.HomeActivity

enum class LaunchAction {
    LAUNCH_SETTINGS,
    LAUNCH_PRO_UPGRADE,
}

/**
 * Opens the launcher's own screens from the item rows.
 */
object ActionLauncher {

    fun launch(activity: HomeActivity, action: LaunchAction) {
        when (action) {
            LaunchAction.LAUNCH_SETTINGS -> activity.openSettings()
            LaunchAction.LAUNCH_PRO_UPGRADE -> activity.openPurchasePro()
        }
    }
}
