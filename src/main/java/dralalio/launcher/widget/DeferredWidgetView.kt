/*
 * Placeholder widget view that shows only a rounded deferred background and no widget content.
 */
package dralalio.launcher.widget

import android.annotation.SuppressLint
import android.widget.RemoteViews

import dralalio.launcher.R
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.imported.LauncherWidgetHostView

@SuppressLint("ViewConstructor")
class DeferredWidgetView(activity: LauncherActivity) : LauncherWidgetHostView(activity) {
    init {
        setWillNotDraw(false)
        setBackgroundResource(R.drawable.box_rounded_widget_deferred)
    }

    /**
     * Dropping every RemoteViews update keeps the placeholder from ever showing the widget's own
     * content.
     */
    override fun updateAppWidget(remoteViews: RemoteViews?) {
        // Ignored
    }
}
