/*
 * Shows a fixed search row carrying the query and, on a tap or a direct call to activate, starts a
 * web search activity with that query.
 */
package unnamed

import android.app.SearchManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import dralalio.launcher.R
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.ViewUtils

/**
 * The search row offered when nothing matches the query: it hands the query to a web search.
 */
class ManualSearchItem(launcher: LauncherActivity, val query: String) : ItemOptions(launcher, VIEW_TYPE) {

    override fun createTile(adapter: WidgetTileBase, parent: ViewGroup): WidgetTileBase.Tile =
        SearchTileViewHolder(activity, activity.widgetHost, parent, false)

    override fun bindViewHolder(viewHolder: WidgetTileBase.Tile) {
        // Any other tile kind is left untouched.
        if (viewHolder is SearchTileViewHolder) {
            viewHolder.iconView.setImageResource(R.drawable.ic_outline_search_24dp)
            viewHolder.labelView.setText(R.string.search_manual)
            viewHolder.secondaryTextView.text = query
        }
    }

    override fun onTap(tile: WidgetTileBase.Tile, view: View) {
        activate(view)
    }

    /**
     * Starts the web search; a view gives the launch its source bounds.
     */
    fun activate(v: View?) {
        // With no view, the launch gets null bounds.
        val bounds = v?.let { ViewUtils.viewBounds(it) }
        // NEW_TASK lets the context start the activity even when that context is not an activity.
        val intent = Intent(Intent.ACTION_WEB_SEARCH)
            .putExtra(SearchManager.QUERY, query)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        LauncherUtil.startActivitySafely(activity.context, intent, bounds)
    }

    /**
     * Every other manual search row counts as the same item whatever its query, so list diffing
     * can treat a changed query as the same row.
     */
    override fun isSameItem(other: ItemOptions): Boolean = other is ManualSearchItem

    private companion object {
        const val VIEW_TYPE = 16
    }
}
