package dralalio.launcher.util

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.ui.HomeActivity

/** Routes the home screen's activity and permission results that no controller took. */
object ActivityResults {
    const val REQUEST_PICK_FONT = 5403
    const val REQUEST_LOCATION = 5404

    fun onActivityResult(launcher: LauncherActivity, activity: HomeActivity, requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_PICK_FONT && resultCode == Activity.RESULT_OK) {
            val uri = data?.data ?: return
            if (!launcher.themeManager.importFont(uri)) {
                ErrorReporter.report(activity)
            }
        }
    }

    fun onRequestPermissionsResult(activity: HomeActivity, launcher: LauncherActivity, requestCode: Int, grantResults: IntArray) {
        if (requestCode == REQUEST_LOCATION && grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
            launcher.menuController.refreshWeather()
        }
    }
}
