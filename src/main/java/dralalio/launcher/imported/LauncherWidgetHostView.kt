package dralalio.launcher.imported

import android.appwidget.AppWidgetHostView
import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout
import dralalio.launcher.R
import dralalio.launcher.core.LauncherActivity

/**
 * Host view of an app widget on the home list. Its height comes from the widget item; in fill
 * screen mode it spans the whole width without margins, padding or background.
 */
open class LauncherWidgetHostView(val launcher: LauncherActivity) : AppWidgetHostView(launcher.context) {

    fun applyLayout(height: Int, fillScreen: Boolean) {
        val margin = if (fillScreen) 0 else resources.getDimensionPixelSize(R.dimen.widget_margin_horizontal)
        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height).apply {
            leftMargin = margin
            rightMargin = margin
        }
        // Placeholder subclasses keep the background they set themselves
        if (javaClass == LauncherWidgetHostView::class.java) {
            if (fillScreen) {
                background = null
                setPadding(0, 0, 0, 0)
            } else {
                setBackgroundResource(R.drawable.box_background_rounded)
            }
        }
        if (appWidgetId > 0) {
            val density = resources.displayMetrics.density
            val width = ((resources.displayMetrics.widthPixels - 2 * margin) / density).toInt()
            val heightDp = (height / density).toInt()
            @Suppress("DEPRECATION")
            updateAppWidgetSize(Bundle(), width, heightDp, width, heightDp)
        }
    }
}
