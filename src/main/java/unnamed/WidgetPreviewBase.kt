package unnamed

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherActivity

/**
 * Row of the widget picker: a title with its icon; subclasses add the rest of the row.
 */
open class WidgetPreviewBase(
    activity: LauncherActivity,
    host: WidgetHost,
    view: View,
    compact: Boolean,
) : WidgetTileBase.Tile(activity, host, view) {

    private val titleView: TextView = view.findViewById(R.id.title_text_view)!!
    private val iconView: ImageView = view.findViewById(R.id.icon_image_view)!!

    /**
     * A null name leaves the title empty; the icon view keeps its space when the icon is null.
     */
    fun bindTitle(name: CharSequence?, icon: Drawable?) {
        setTitle(name ?: "", icon)
    }

    fun setTitle(title: CharSequence, icon: Drawable?) {
        titleView.text = title
        iconView.setImageDrawable(icon)
    }
}
