/*
 * Binds a RecyclerView to the launcher's item adapter, a drag helper, a fast scroller and a touch
 * listener, and switches it between a column grid and a home-screen list layout. gridMode,
 * topPadding and bottomPadding are shared state: setGridMode and setVerticalPadding each change
 * some of it and then call updatePadding to reapply all of it. The init block runs
 * setGridMode(false) last, so the list layout and the padding are in place before the controller
 * is used. detach clears the adapter and releases the drag helper.
 */
package unnamed

import android.annotation.SuppressLint
import android.view.View
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.scrollbar.FastScroller
import dralalio.launcher.scrollbar.HomeScreenLayoutManager
import dralalio.launcher.scrollbar.ScrollbarHandle
import dralalio.launcher.scrollbar.ScrollbarView
import dralalio.launcher.util.ErrorReporter

class IconPackGridController @SuppressLint("ClickableViewAccessibility") constructor(
    private val launcher: LauncherActivity,
    private val recyclerView: RecyclerView,
    private val scrollbarView: ScrollbarView,
    handle: ScrollbarHandle,
    private val toolbar: View
) {

    /* Members */

    private val itemAnimator = ItemAnimator()
    /**
     * Assigned in init, with the lifecycle helper's spacing object as its callback.
     */
    private val itemTouchHelper: ItemTouchHelper
    private val touchListener = TouchListener(launcher, scrollbarView)
    /**
     * The padding below is kept even in grid mode: bottomPadding is always applied, while
     * topPadding is used only in list mode.
     */
    private var gridMode = false
    private var topPadding = 0
    private var bottomPadding = 0

    val scrollbar: FastScroller

    /* Init */

    init {
        // The handle needs its scroll manager before the FastScroller is built around it.
        handle.scrollManager = launcher.scrollbarController
        scrollbar = FastScroller(launcher, scrollbarView, handle, recyclerView, this)

        recyclerView.adapter = launcher.lifecycleHelper.itemsHolder
        itemTouchHelper = ItemTouchHelper(launcher.lifecycleHelper.spacing)
        itemTouchHelper.attachToRecyclerView(recyclerView)

        // Caps the spare holders kept per view type: two types keep up to 40, and five others keep
        // one each.
        val pool = recyclerView.recycledViewPool
        pool.setMaxRecycledViews(0, 40)
        pool.setMaxRecycledViews(10, 40)
        pool.setMaxRecycledViews(2, 1)
        pool.setMaxRecycledViews(18, 1)
        pool.setMaxRecycledViews(6, 1)
        pool.setMaxRecycledViews(12, 1)
        pool.setMaxRecycledViews(14, 1)

        // Tells RecyclerView that adapter content changes do not alter its own size, so it can
        // skip relayout of itself.
        recyclerView.setHasFixedSize(true)
        recyclerView.setOnTouchListener(touchListener)

        setAnimationsEnabled(true)

        recyclerView.setEdgeEffectFactory(scrollbarView.createEdgeEffectFactory())
        scrollbarView.scrollbar = scrollbar

        // This also sets the first layout manager, so the list cannot lay out without this call.
        setGridMode(enabled = false)
    }

    /* Member functions */

    private fun updatePadding() {
        val res = launcher.context.resources

        // Horizontal insets are used only in grid mode; the list runs edge to edge.
        val horizontalPadding = if (gridMode) {
            res.getDimensionPixelOffset(R.dimen.toolbar_box_margin_horizontal)
        } else 0
        val verticalTopPadding = if (gridMode) {
            // Reads the toolbar's bottom edge at call time, so the result depends on the toolbar's
            // current layout.
            toolbar.bottom + res.getDimensionPixelOffset(R.dimen.mediumMargin)
        } else topPadding

        recyclerView.setPadding(horizontalPadding, verticalTopPadding, horizontalPadding, bottomPadding)
    }


    fun endAnimations() {
        itemAnimator.endAnimations()
    }


    fun setGridMode(enabled: Boolean) {
        gridMode = enabled
        recyclerView.layoutManager =if (enabled) {
            val gridWidth = launcher.context.resources.getDimension(R.dimen.icon_pack_grid_column_width)
            // Column count is the width divided by the column width, truncated: 1080 px over 200
            // px gives 5.4, so 5 columns. It must come out at least 1 for GridLayoutManager, so
            // the view needs a width of at least one column.
            GridLayoutManager(launcher.context, (recyclerView.width / gridWidth).toInt())
        } else {
            HomeScreenLayoutManager(launcher, scrollbarView, touchListener)
        }
        // The fast scrollbar is shown only in list mode.
        scrollbarView.setScrollbarEnabled(!enabled)
        updatePadding()
    }


    fun scrollToTop() {
        recyclerView.scrollToPosition(0)
    }


    fun setVerticalPadding(top: Int, bottom: Int) {
        topPadding = top
        bottomPadding = bottom
        updatePadding()
    }


    fun setAnimationsEnabled(enabled: Boolean) {
        // Passing null turns item animations off, while the same animator instance is kept for
        // re-enabling.
        recyclerView.itemAnimator = if (enabled) itemAnimator else null
    }


    fun startDrag(viewHolder: RecyclerView.ViewHolder) {
        // Drag failures are reported and swallowed, so the caller's touch handling goes on.
        try {
            itemTouchHelper.startDrag(viewHolder)
        } catch (ex: Exception) {
            ErrorReporter.report(ex, launcher.context)
        }

    }


    fun requestDisallowIntercept(disallow: Boolean) {
        recyclerView.requestDisallowInterceptTouchEvent(disallow)
    }


    fun detach() {
        // Clearing the adapter and the helper lets the RecyclerView drop its references to both.
        recyclerView.adapter = null
        itemTouchHelper.attachToRecyclerView(null)
    }

    /* Companion object */

    companion object {

    }


    /**
     * Back at the top of the list, with no drag or animation left running.
     */
    fun reset() {
        // Running animations end first, so no animated item is left out of place at the top.
        endAnimations()
        scrollToTop()
    }
}
