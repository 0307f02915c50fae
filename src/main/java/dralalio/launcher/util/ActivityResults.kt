package dralalio.launcher.util

import android.content.Intent
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.ui.HomeActivity

/**
 * Routes the home screen's activity and permission results that the widget host and the task
 * runner did not take. The home screen starts nothing else for a result and asks for no
 * permission, so nothing is left to route.
 */
object ActivityResults {
    /**
     * Every result that reaches here is dropped.
     */
    fun onActivityResult(launcher: LauncherActivity, activity: HomeActivity, requestCode: Int, resultCode: Int, data: Intent?) {}

    /**
     * Dropped as well; here the activity comes before the launcher, unlike in onActivityResult.
     */
    fun onRequestPermissionsResult(activity: HomeActivity, launcher: LauncherActivity, requestCode: Int, grantResults: IntArray) {}
}
