package unnamed

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import dralalio.launcher.core.AppComponent
import dralalio.launcher.util.ErrorReporter
import dralalio.launcher.util.LauncherUtil

/** Update checks. No app store is reachable from here, so there is never an update to offer. */
class AppUpdater(private val context: Context, private val component: AppComponent) {
    fun isUpdateAvailable(): Boolean = false
}

object AppUpdateHelper {
    /** Opens this app's store page, where the user can update it. */
    fun startUpdate(component: AppComponent, view: View?) {
        val context = component.context
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.packageName))
        LauncherUtil.startActivitySafely(context, intent, view?.let { ErrorReporter.viewRect(it) })
    }
}
