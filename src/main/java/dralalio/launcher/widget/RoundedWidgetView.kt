/*
 * Widget host view drawn on a rounded background that never renders the RemoteViews it receives.
 */
package dralalio.launcher.widget

import android.annotation.SuppressLint
import android.widget.RemoteViews

import dralalio.launcher.R
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.imported.LauncherWidgetHostView

@SuppressLint("ViewConstructor")
class RoundedWidgetView(activity: LauncherActivity) : LauncherWidgetHostView(activity) {
    init {
        // ViewGroups skip their own drawing by default; clearing that flag lets this view draw.
        setWillNotDraw(false)
        setBackgroundResource(R.drawable.box_background_rounded)
    }

    override fun updateAppWidget(remoteViews: RemoteViews?) {
        // Ignored
    }
}
