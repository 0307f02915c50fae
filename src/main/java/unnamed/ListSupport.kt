/*
 * Supplies the list's drag-to-reorder callback, two empty open base classes and an item animator
 * identical to the default one. The callback asks the selector, reached through the adapter,
 * whether a row may move and whether each move is accepted, then has it store the order once the
 * drag ends.
 */
package unnamed

import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.scrollbar.ScrollbarView

open class ViewHolderBase

open class BaseSection

/**
 * Drag handling of the list: rows move up and down only on a section that supports reordering,
 * and only onto rows that can be selected. The new order is stored when the drag ends.
 */
class SpacingDecoration(dragDirs: Int, swipeDirs: Int, private val adapter: WidgetTileBase) :
    ItemTouchHelper.SimpleCallback(dragDirs, swipeDirs) {

    /**
     * Read through the adapter on each call, so it follows the launcher's current helper.
     */
    private val selector: SectionSelector
        get() = adapter.launcher.lifecycleHelper

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        val position = viewHolder.adapterPosition
        // A holder not bound to a position reports a negative value; checking it first keeps
        // items[position] in range.
        if (position < 0 || !selector.state.supportsReorder()) return 0
        if (!selector.isSelectable(adapter.items[position])) return 0
        return makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)
    }

    override fun isLongPressDragEnabled(): Boolean = true

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        val from = viewHolder.adapterPosition
        val to = target.adapterPosition
        // A false result from moveItem leaves the row in place, and nothing is swapped.
        if (from < 0 || to < 0 || !selector.moveItem(from, to)) return false
        selector.swapItems(from, to)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        selector.refreshIfActive()
    }
}

class ItemAnimator : DefaultItemAnimator()
