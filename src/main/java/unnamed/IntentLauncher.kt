package unnamed

import android.content.Context
import android.content.Intent
import android.os.Bundle
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.LauncherUtil

enum class LaunchTarget { LAUNCH_SETTINGS, LAUNCH_PRO_UPGRADE, LAUNCH_STREAM }

/**
 * Starts activities: an intent in a new task, or one of the launcher's own screens.
 */
object IntentLauncher {
    fun launch(context: Context, intent: Intent, options: Bundle?) {
        // NEW_TASK is needed when the context is not an activity. The flag is added to the
        // caller's intent object itself.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), options)
    }

    /**
     * Does nothing while no home screen is shown.
     */
    fun launch(activity: HomeActivity?, target: LaunchTarget) {
        if (activity == null) return
        when (target) {
            LaunchTarget.LAUNCH_SETTINGS -> activity.openSettings()
            LaunchTarget.LAUNCH_PRO_UPGRADE -> activity.openPurchasePro()
            // This target opens the notification panel, not an activity.
            LaunchTarget.LAUNCH_STREAM -> LauncherUtil.expandNotificationPanel(activity)
        }
    }
}
