/*
 * Wraps a ScrollSection as an item of type 8 whose id IdGenerator derives from the section.
 * Binding writes the section's text into a text tile, and sameness and equality follow the
 * section.
 */
package unnamed

import android.view.View
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.scrollbar.ScrollSection
import dralalio.launcher.util.IdGenerator

/**
 * Item for displaying the label text in the section
 */
class ScrollSectionItem(activity: LauncherActivity, override val item: ScrollSection) :
    ItemOptions(activity, 8, IdGenerator.idForKey(item)) {
    override fun bind(tile: WidgetTileBase.Tile) {
        // Any other tile kind throws IllegalArgumentException.
        require(tile is WidgetTileBase.TextTile)
        val textTile = tile
        textTile.textView.text = item.text
        textTile.textView.visibility = View.VISIBLE
    }

    override fun isSameItem(other: ItemOptions) = equals(other)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ScrollSectionItem) return false
        if (!super.equals(other)) return false
        return item == other.item
    }

    /**
     * Hashes the item alone, which stays consistent with equals because equal instances have equal
     * items.
     */
    override fun hashCode() = item.hashCode()
}
