/*
 * An app item whose tap only shows a short toast explaining edit mode and does nothing else.
 */
package unnamed

import android.view.View
import android.widget.Toast
import dralalio.launcher.R
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.util.IdGenerator
import unnamed.WidgetTileBase.Tile

open class EditModeTapTool(
    activity: LauncherActivity,
    viewType: Int,
    item: ItemInfo,
    id: Long = IdGenerator.idForShortcutWithFlag(item)
) : AppItemBase(activity, viewType, item, id) {
    override fun onTap(tile: Tile, view: View) {
        Toast.makeText(context, context.getString(R.string.edit_mode_tap_explanation), Toast.LENGTH_SHORT)
            .show()
    }
}
