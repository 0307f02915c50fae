package unnamed

import dralalio.launcher.ui.HomeActivity

/**
 * Another name for LaunchTarget, not a separate type.
 */
typealias LaunchAction = LaunchTarget

/**
 * Opens the launcher's own screens from the item rows.
 */
object ActionLauncher {

    /**
     * Only hands the action on to IntentLauncher.
     */
    fun launch(activity: HomeActivity, action: LaunchAction) = IntentLauncher.launch(activity, action)
}
