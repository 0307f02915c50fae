package dralalio.launcher.imported

import android.appwidget.AppWidgetHostView
import android.os.Bundle
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import dralalio.launcher.R
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.util.LongPressHandler
import unnamed.IconPackTransition
import unnamed.ItemInfo

/**
 * Host view of an app widget on the home list. Its height comes from the widget item; in fill
 * screen mode it spans the whole width without margins, padding or background.
 */
open class LauncherWidgetHostView(val launcher: LauncherActivity) : AppWidgetHostView(launcher.context) {

    /** The widget row this view shows; a long press on the widget opens its details. */
    var item: ItemInfo? = null

    /**
     * Without an item, the long press is not handled.
     */
    private val longPress = LongPressHandler(this, OnLongClickListener { view ->
        val shown = item ?: return@OnLongClickListener false
        IconPackTransition.launchFromView(launcher, view, shown)
        true
    })

    /**
     * The long press is watched on every touch's way to the widget's views. The press is kept even
     * when none of them takes it, so its lift or the list's cancel on a scroll reaches this view.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> longPress.startLongPressCheck()
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> longPress.cancelLongPressCheck()
        }
        // Taking ACTION_DOWN keeps the rest of the gesture coming to this view.
        return super.dispatchTouchEvent(event) || event.actionMasked == MotionEvent.ACTION_DOWN
    }

    /** Once the long press has opened the details, the widget's views get no more of the touch. */
    override fun onInterceptTouchEvent(event: MotionEvent) = longPress.isLongPressTriggered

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
        // Ids of 0 or less mean no widget is bound, so only a bound view reports its size.
        if (appWidgetId > 0) {
            val density = resources.displayMetrics.density
            // The size is passed in dp. E.g. 1080 px wide, 32 px margins and density 2.75 give
            // (1080 - 64) / 2.75 = 369 dp. Minimum and maximum are the same.
            val width = ((resources.displayMetrics.widthPixels - 2 * margin) / density).toInt()
            val heightDp = (height / density).toInt()
            @Suppress("DEPRECATION")
            updateAppWidgetSize(Bundle(), width, heightDp, width, heightDp)
        }
    }
}
