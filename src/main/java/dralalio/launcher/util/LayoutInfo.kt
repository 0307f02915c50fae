package dralalio.launcher.util

import android.appwidget.AppWidgetProviderInfo
import android.content.res.Resources
import android.graphics.Point
import android.view.WindowInsets
import dralalio.launcher.R
import dralalio.launcher.core.LauncherActivity
import kotlin.math.max
import kotlin.math.min

/**
 * Layout metrics of the home screen: window insets, toolbar and scrim sizes, the scrollbar track
 * and the dialog area. Listeners hear about every change through [LayoutListener.onLayoutChanged].
 */
class LayoutInfo(deps: LauncherActivity.LauncherDeps) {

    /**
     * Listeners get only this object and read the values they need from it.
     */
    interface LayoutListener {
        fun onLayoutChanged(layout: LayoutInfo)
    }

    private val resources: Resources = deps.context.resources
    private val preferences = deps.preferences
    /**
     * Strong references in the order added; a listener stays until dispose removes it.
     */
    private val listeners = ArrayList<LayoutListener>()

    var topInset = 0
        private set
    var bottomInset = 0
        private set
    var rootHeight = 0
        private set
    /**
     * Starts at the resource size in px; setItemSize replaces it with a size the user gave in dp.
     */
    var itemSize = resources.getDimensionPixelSize(R.dimen.home_item_size)
        private set

    val density: Float
        get() = resources.displayMetrics.density

    val minTopScrimHeight: Int
        get() = resources.getDimensionPixelSize(R.dimen.min_top_scrim_height)

    val minBottomScrimHeight: Int
        get() = resources.getDimensionPixelSize(R.dimen.min_bottom_scrim_height)

    val toolbarTop: Int
        get() = topInset

    val toolbarBottom: Int
        get() = topInset + resources.getDimensionPixelSize(R.dimen.toolbar_height)

    /** Tallest a dialog may be: the root height between the insets, less a margin on each side. */
    val maxHeight: Int
        get() = max(0, rootHeight - topInset - bottomInset - 2 * dialogMargin())

    /**
     * Adds the listener once; with [notify] it hears the current layout at once.
     */
    @JvmOverloads
    fun addListener(listener: LayoutListener, notify: Boolean = true) {
        // The contains check keeps a listener from hearing each change twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
        if (notify) {
            // Told even when it was registered already.
            listener.onLayoutChanged(this)
        }
    }

    fun attach(listener: LayoutListener, notify: Boolean) = addListener(listener, notify)

    fun dispose(listener: LayoutListener) {
        listeners.remove(listener)
    }

    fun notifyLayoutChanged() {
        // A copy, so listeners may remove themselves while being told.
        ArrayList(listeners).forEach { it.onLayoutChanged(this) }
    }

    /**
     * Stores the system window insets; returns true and tells the listeners when they changed.
     */
    fun applyInsets(insets: WindowInsets): Boolean {
        val top = insets.systemWindowInsetTop
        val bottom = insets.systemWindowInsetBottom
        // Only top and bottom count; a change to the side insets alone tells nobody.
        if (top == topInset && bottom == bottomInset) {
            return false
        }
        topInset = top
        bottomInset = bottom
        notifyLayoutChanged()
        return true
    }

    fun setRootHeight(height: Int) {
        // The same height again tells nobody.
        if (height != rootHeight) {
            rootHeight = height
            notifyLayoutChanged()
        }
    }

    /**
     * Item size in dp, as typed in the resize command.
     */
    fun setItemSize(size: Int) {
        // E.g. 45 dp at density 1.5 is 67.5, stored as 67 px; the fraction is dropped.
        itemSize = (size * density).toInt()
    }

    /** Height in px of a widget that spans [span] home rows. */
    fun toPixels(span: Int): Int = span * itemSize

    /** How many home rows fit the root view. */
    val items: Int
        get() = if (itemSize > 0) rootHeight / itemSize else 0

    /* Home padding: where the home list starts, moved by the resize overlay's padding handle */

    val height: Int
        get() = rootHeight

    val top: Int
        get() = topInset

    /** The smallest padding: the list starts right below the toolbar. */
    val minPadding: Int
        get() = toolbarBottom

    /**
     * Always the toolbar bottom; only paddingBottom moves.
     */
    val paddingTop: Int
        get() = minPadding

    /** The current padding. */
    var paddingBottom: Int = preferences.getInt(KEY_HOME_PADDING, 0)
        get() = max(field, minPadding)
        private set

    /** Distance from the padding line to the widget handle below it. */
    val widgetOffset: Int
        get() = itemSize

    /** Padding position for a touch at [y] in the root view. */
    fun getPosition(y: Int): Int = y

    fun applyPadding(padding: Int) {
        // Stored as given; a value above the toolbar bottom reads back as minPadding.
        paddingBottom = padding
    }

    fun save() {
        // Saves the clamped value the getter returns, not the raw one set.
        preferences.edit().putInt(KEY_HOME_PADDING, paddingBottom).apply()
    }

    /* Scrollbar track */

    fun getTrackStart(): Int = toolbarBottom

    /**
     * Ends above whichever is taller, the bottom inset or the minimum scrim, less a margin; e.g.
     * height 2000, inset 48, scrim 96, margin 16 gives 1888. Never above the start, so the extent
     * is never negative.
     */
    fun getTrackEnd(): Int = max(getTrackStart(), rootHeight - max(bottomInset, minBottomScrimHeight) -
            resources.getDimensionPixelSize(R.dimen.scrollbar_track_bottom_margin))

    /** Height of the track for the given number of sections, never more than the space for it. */
    fun computeExtent(sectionCount: Int): Int = min(
            sectionCount * resources.getDimensionPixelSize(R.dimen.scrollbar_section_height),
            getTrackEnd() - getTrackStart())

    /** Resting position of the track: its bottom on the end of the space, its top never above [min]. */
    fun computeMaxScrollPos(min: Int, max: Int, extent: Int): Int = max(min, max - extent)

    /** Distance kept between the top of the list and a section scrolled to, so it shows below the toolbar. */
    fun getScrollOffset(): Int = toolbarBottom - toolbarTop

    /* Dialogs and widgets */

    /**
     * Top of a dialog of the given height centred on [anchorY], kept between the insets.
     */
    fun getY(anchorY: Int, height: Int): Int {
        // E.g. insets 50/100, margin 20, root 1000, height 400: the top may lie in 70..480, and
        // anchor 300 gives 100. A dialog taller than the space gets bottom below top, and the top
        // wins.
        val top = topInset + dialogMargin()
        val bottom = rootHeight - bottomInset - dialogMargin() - height
        return max(top, min(anchorY - height / 2, bottom))
    }

    /** Size a widget of this provider takes in the list: the list width and at least one item high. */
    fun getWidgetSize(info: AppWidgetProviderInfo): Point {
        // The width comes from the display, not from the root view.
        val width = resources.displayMetrics.widthPixels -
                2 * resources.getDimensionPixelSize(R.dimen.tile_horizontalMargin)
        return Point(width, max(info.minHeight, itemSize))
    }

    private fun dialogMargin() = resources.getDimensionPixelSize(R.dimen.dialog_vertical_margin)

    private companion object {
        // Stored preference name; changing it loses the saved padding.
        const val KEY_HOME_PADDING = "dralalio.launcher.key.HOME_PADDING"
    }
}
