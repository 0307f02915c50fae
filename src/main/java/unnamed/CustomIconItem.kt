package unnamed

import android.view.View
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.icon.IconSection

/** A row that shows one icon of a pack with its name; a tap applies it to the edited item. */
class CustomIconItem(
    launcher: LauncherActivity,
    private val host: IconPickerHost,
    val icon: IconSection
) : ItemOptions(launcher, 3) {

    override fun bind(tile: WidgetTileBase.Tile) {
        super.bind(tile)
        if (tile is WidgetTileBase.TextTile) {
            tile.labelView.text = icon.title
        }
        if (tile is WidgetTileBase.BadgeViewHolder) {
            tile.menuView.visibility = View.GONE
        }
        if (tile is WidgetTileBase.IconTile) {
            // Cleared first so a recycled holder does not show the previous row's icon while this
            // one loads.
            tile.iconView.setImageDrawable(null)
            activity.iconLoader.load(host, icon) { drawable ->
                // The holder may show another row by the time the icon is loaded.
                if (tile.boundItem === this) tile.iconView.setImageDrawable(drawable)
            }
        }
    }

    override fun onClick(tile: WidgetTileBase.Tile, view: View) {
        // Loads the icon again rather than taking the drawable on screen, so a tap works before
        // the row's own load finishes.
        activity.iconLoader.load(host, icon) { host.applyIcon(it) }
    }

    /**
     * Rows are equal when they show the same icon for the same host; hashCode uses the icon alone,
     * which stays consistent with this.
     */
    override fun equals(other: Any?): Boolean =
        other is CustomIconItem && other.icon == icon && other.host === host

    override fun hashCode(): Int = icon.hashCode()
}
