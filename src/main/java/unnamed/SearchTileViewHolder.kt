/*
 * Icon tile holder that inflates tile_search into the parent without attaching it and exposes the
 * layout's secondary text view, hiding that view when compact.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherActivity

class SearchTileViewHolder(
    activity: LauncherActivity,
    widgetHost: WidgetHost,
    group: ViewGroup,
    compact: Boolean,
) : WidgetTileBase.IconTile(
    activity,
    widgetHost,
    LayoutInflater.from(group.context)
        .inflate(R.layout.tile_search, group, false),
) {
    val secondaryTextView: TextView = itemView.findViewById(R.id.secondary_text_view)

    init {
        // A compact tile shows the label line only.
        if (compact) secondaryTextView.visibility = View.GONE
    }
}
