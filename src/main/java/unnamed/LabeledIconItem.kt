package unnamed

import android.graphics.drawable.Drawable
import dralalio.launcher.core.LauncherActivity
import unnamed.WidgetTileBase.IconTile as AppComponents
import unnamed.WidgetTileBase.Tile

/**
 * Binds a fixed label and icon to an AppComponents tile.
 */
abstract class LabeledIconItem(launcher: LauncherActivity, id: Int, private val label: CharSequence, private val icon: Drawable?, time: Long) : ItemOptions(launcher, id, time) {

    private fun applyIcon(holder: AppComponents)
    {
        holder.iconView.setImageDrawable(icon)
    }

    private fun isTextChanged(holder: AppComponents): Boolean
    {
        return label != holder.labelView.text
    }

    private fun isIconChanged(holder: AppComponents): Boolean
    {
        return icon != holder.iconView.drawable
    }

    private fun applyText(holder: AppComponents)
    {
        holder.labelView.text = label
    }

    /**
     * Writes a view only when its value differs, so rebinding an unchanged tile leaves the views
     * untouched.
     */
    public override fun bind(holder_: Tile)
    {
        // Any tile that is not AppComponents is rejected with IllegalArgumentException.
        val holder = holder_ as? AppComponents ?: throw IllegalArgumentException("Failed requirement.")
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
