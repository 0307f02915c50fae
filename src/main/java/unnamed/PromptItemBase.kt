package unnamed

import android.graphics.drawable.Drawable
import android.view.View
import dralalio.launcher.core.LauncherActivity

/**
 * A card of the home list with a title and an icon; the card kinds add their button and what a
 * tap does.
 */
abstract class PromptItemBase(
    activity: LauncherActivity,
    viewType: Int,
    id: Long,
    private val title: CharSequence,
    private val icon: Drawable?
) : ItemOptions(activity, viewType, id) {

    protected val launcher: LauncherActivity
        get() = activity

    /** How many rows the card may take on the home list. */
    abstract fun getMaxItems(): Int

    override fun bind(tile: WidgetTileBase.Tile) {
        super.bind(tile)
        // Each part is set only when the tile supports it, so one card works with any tile kind.
        if (tile is WidgetTileBase.TextTile) {
            tile.textView.text = title
            tile.textView.visibility = View.VISIBLE
        }
        if (tile is WidgetTileBase.IconTile) {
            tile.iconView.setImageDrawable(icon)
        }
        if (tile is WidgetTileBase.BadgeViewHolder) {
            // Cards never show the menu button of badge tiles.
            tile.menuView.visibility = View.GONE
        }
    }
}
