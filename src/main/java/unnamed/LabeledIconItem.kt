/*
 * Writes a fixed label and icon into a tile's views, and touches each view only when its current
 * content differs. Binding an unchanged tile again therefore sets nothing.
 */
package unnamed

import android.graphics.drawable.Drawable
import dralalio.launcher.core.LauncherActivity
import unnamed.WidgetTileBase.IconTile
import unnamed.WidgetTileBase.Tile

/**
 * Binds a fixed label and icon to an IconTile.
 */
abstract class LabeledIconItem(launcher: LauncherActivity, viewType: Int, private val label: CharSequence, private val icon: Drawable?, stableId: Long) : ItemOptions(launcher, viewType, stableId) {

    private fun applyIcon(holder: IconTile)
    {
        holder.iconView.setImageDrawable(icon)
    }

    private fun isTextChanged(holder: IconTile): Boolean
    {
        // Uses the label's equals, so text with the same characters held in a different
        // CharSequence type may count as changed and be set again.
        return label != holder.labelView.text
    }

    private fun isIconChanged(holder: IconTile): Boolean
    {
        // Drawable uses reference equality, so only the same instance already on the view skips
        // the reapply; a null icon matches an empty view.
        return icon != holder.iconView.drawable
    }

    private fun applyText(holder: IconTile)
    {
        holder.labelView.text = label
    }

    public override fun bind(tile: Tile)
    {
        // Any tile that is not IconTile is rejected with IllegalArgumentException.
        val holder = tile as? IconTile ?: throw IllegalArgumentException("Failed requirement.")
        if (isTextChanged(holder))
        {
            applyText(holder)
        }
        if (isIconChanged(holder))
        {
            applyIcon(holder)
        }
    }
}
