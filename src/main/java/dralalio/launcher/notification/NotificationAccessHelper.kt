package dralalio.launcher.notification

import android.app.Activity
import dralalio.launcher.core.LauncherActivity

/**
 * Asks the user for notification access.
 */
object NotificationAccessHelper {

    /**
     * Without access the launcher's access dialog explains and leads on; with access the system's
     * listener screen opens, where access can be checked or taken back.
     */
    fun requestAccess(launcher: LauncherActivity, activity: Activity) {
        // Access is checked on every call, because the user can grant or withdraw it in system
        // settings at any time.
        if (launcher.notificationManager.hasNotificationAccess()) {
            NotificationDotsController.openListenerSettings(activity)
        } else {
            launcher.notificationManager.launchAccessDialog()
        }
    }
}
