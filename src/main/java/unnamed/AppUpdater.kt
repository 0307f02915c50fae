/*
 * Starts the update screen for this app from an intent built from its own package name; AppUpdater
 * only holds a context and a component.
 */
package unnamed

import android.content.Context
import android.view.View
import dralalio.launcher.core.AppComponent
import dralalio.launcher.util.ErrorReporter
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.PendingIntentHelper

class AppUpdater(private val context: Context, private val component: AppComponent)

object AppUpdateHelper {
    /** Opens this app's store page, where the user can update it. */
    fun startUpdate(component: AppComponent, view: View?) {
        val context = component.context
        val intent = PendingIntentHelper.create(context, context.packageName)
        // A null view passes no rect; otherwise the rect ErrorReporter.viewRect gives for the view
        // is passed along.
        LauncherUtil.startActivitySafely(context, intent, view?.let { ErrorReporter.viewRect(it) })
    }
}
