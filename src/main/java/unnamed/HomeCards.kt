/*
 * Defines three rows of the home list: a clock card, a card holding the user's app widget, and a
 * text header. Each extends ItemOptions with a fixed view type and a fixed stable id, so the
 * adapter treats each as one long-lived row, and the two cards also give HomeInfoType sort keys
 * that set their place. createTile builds the view holder, and bindViewHolder fills it from
 * activity state on each bind.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.scrollbar.ScrollSection
import dralalio.launcher.widget.AppWidgetTile

/**
 * The clock card at the top of the home list: time, date and the at-a-glance line. Swapped with
 * the widget card, it sits below it.
 */
class ClockHsi(launcher: LauncherActivity, private val swapped: Boolean, layoutItems: Any?) :
    ItemOptions(launcher, 2, CLOCK_ID), HomeInfoType {

    /**
     * The swapped clock sorts with key 2, after the widget card's key 1; unswapped, key 0 puts it
     * first.
     */
    override val primaryKey: Int
        get() = if (swapped) HomeInfoType.CLOCK_SWAPPED else HomeInfoType.CLOCK

    override val secondaryKey: Int
        get() = 0

    override fun createTile(adapter: WidgetTileBase, parent: ViewGroup): WidgetTileBase.Tile =
        ClockTile(activity, activity.widgetHost, LayoutInflater.from(parent.context).inflate(R.layout.tile_clock, parent, false))

    override fun bindViewHolder(viewHolder: WidgetTileBase.Tile) {
        // Only a ClockTile has the three text views; any other holder is left as it is.
        if (viewHolder !is ClockTile) return
        val clock = activity.clock
        viewHolder.timeView.text = clock.timeText
        viewHolder.dateView.text = clock.getDate()
        val glance = activity.menuController.glanceInfo
        // Null parts drop out: with a temperature T and battery level 80 the line reads "T · 80%",
        // and with neither it is empty and hidden below.
        val parts = listOfNotNull(glance.weather?.temperature, glance.battery?.let { "${it.level}%" })
        viewHolder.glanceView.text = parts.joinToString(" · ")
        viewHolder.glanceView.visibility = if (parts.isEmpty()) View.GONE else View.VISIBLE
        // When weatherController is null, a tap on the line does nothing.
        viewHolder.glanceView.setOnClickListener { activity.menuController.weatherController?.showDialog(it) }
    }

    class ClockTile(launcher: LauncherActivity, host: WidgetHost, view: View) : WidgetTileBase.Tile(launcher, host, view) {
        /**
         * The inflated layout must contain these three ids, or building the tile throws.
         */
        val timeView: TextView = view.findViewById<TextView>(R.id.clock_time)!!
        val dateView: TextView = view.findViewById<TextView>(R.id.clock_date)!!
        val glanceView: TextView = view.findViewById<TextView>(R.id.glance_text)!!
    }

    /**
     * Clock cards are equal when their swap state matches, and hashCode is the primary key, so
     * equal cards hash alike.
     */
    override fun equals(other: Any?): Boolean = other is ClockHsi && other.swapped == swapped

    override fun hashCode(): Int = primaryKey

    private companion object {
        const val CLOCK_ID = 262140L
    }
}

/**
 * The home widget card (feed 5): the app widget the user placed on the home list.
 */
class ExplanationCard(launcher: LauncherActivity, val widget: WidgetItem) :
    ItemOptions(launcher, 12, WIDGET_ID), HomeInfoType {

    override val primaryKey: Int
        get() = HomeInfoType.EXPLANATION

    override val secondaryKey: Int
        get() = 0

    override fun createTile(adapter: WidgetTileBase, parent: ViewGroup): WidgetTileBase.Tile {
        // The tile starts from an empty frame of full width and content height.
        val frame = FrameLayout(parent.context)
        frame.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return AppWidgetTile(activity, activity.widgetHost, frame)
    }

    override fun bindViewHolder(viewHolder: WidgetTileBase.Tile) {
        (viewHolder as? AppWidgetTile)?.bindWidget(widget)
    }

    /**
     * A new card for an equal widget counts as the same row, and hashCode follows the widget to
     * match.
     */
    override fun equals(other: Any?): Boolean = other is ExplanationCard && other.widget == widget

    override fun hashCode(): Int = widget.hashCode()

    private companion object {
        const val WIDGET_ID = 262141L
    }
}

/**
 * The header row above a list of apps or results.
 */
class SuggestionsStore<T>(launcher: LauncherActivity, source: T) : ItemOptions(launcher, 8, HEADER_ID) {

    override fun bindViewHolder(viewHolder: WidgetTileBase.Tile) {
        if (viewHolder is WidgetTileBase.TextTile) {
            viewHolder.textView.setText(R.string.suggestions_header)
            viewHolder.textView.visibility = View.VISIBLE
        }
    }

    /**
     * Type 0 gives the header no entry of its own in the scrollbar's section list.
     */
    override fun getScrollbarPolicy(): ScrollSection = ScrollSection(0)

    private companion object {
        const val HEADER_ID = 262142L
    }
}
