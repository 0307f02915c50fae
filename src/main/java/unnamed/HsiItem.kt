package unnamed

import dralalio.launcher.core.LauncherActivity

/**
 * A search result row for one item. The adjacency tells where the result stands: 1 for the top
 * result, which Enter opens and which is shown activated, 0 for later matches, 2 for matching
 * shortcuts and 3 for recent apps.
 */
class HsiItem(launcher: LauncherActivity, item: ItemInfo, val adjacency: Int) : AppItemBase(launcher, 0, item) {

    override fun bindViewHolder(viewHolder: WidgetTileBase.Tile) {
        super.bindViewHolder(viewHolder)
        // Set on every bind, so a recycled row that was the top result loses its highlight.
        viewHolder.itemView.isActivated = adjacency == 1
    }
}
