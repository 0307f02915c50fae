package unnamed

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherActivity
import kotlinx.coroutines.Job

/**
 * The adapter of the home list. It shows the children list of the current section itself, not a
 * copy, so a section that edits its list while current only has to notify the change.
 */
open class WidgetTileBase(val launcher: LauncherActivity) : RecyclerView.Adapter<WidgetTileBase.Tile>() {

    private var list: MutableList<ItemOptions> = ArrayList()

    val items: List<ListItem>
        get() = list

    init {
        setHasStableIds(true)
    }

    override fun getItemCount(): Int = list.size

    override fun getItemId(position: Int): Long = list[position].stableId

    override fun getItemViewType(position: Int): Int = list[position].viewType

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Tile {
        val item = list.firstOrNull { it.viewType == viewType }
        return item?.createTile(this, parent) ?: createDefaultTile(viewType, parent)
    }

    override fun onBindViewHolder(holder: Tile, position: Int) {
        val item = list[position]
        holder.boundItem = item
        // Only prompt cards show a second line, and they set it on each bind.
        if (holder is TextTile && holder.textView !== holder.labelView) holder.textView.visibility = View.GONE
        item.bind(holder)
    }

    override fun onViewRecycled(holder: Tile) {
        holder.boundItem = null
        holder.onRecycled()
    }

    /**
     * Type 8 rows are section headers; every other type gets the icon and label row.
     */
    fun createDefaultTile(viewType: Int, parent: ViewGroup): Tile {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            8 -> TextTile(launcher, launcher.widgetHost, inflater.inflate(R.layout.tile_header, parent, false))
            else -> BadgeViewHolder(launcher, launcher.widgetHost, inflater.inflate(R.layout.tile_item, parent, false))
        }
    }

    fun setItems(items: List<ItemOptions>) {
        list = items as? MutableList<ItemOptions> ?: ArrayList(items)
        notifyDataSetChanged()
    }

    fun clear() {
        list = ArrayList()
        notifyDataSetChanged()
    }

    fun addItems(items: List<ListItem>) {
        val start = list.size
        list.addAll(items)
        notifyItemRangeInserted(start, items.size)
    }

    fun removeRange(from: Int, to: Int) {
        list.subList(from, to).clear()
        notifyItemRangeRemoved(from, to - from)
    }

    fun removeItemAt(index: Int) {
        list.removeAt(index)
        notifyItemRemoved(index)
    }

    fun move(from: Int, to: Int) {
        list.add(to, list.removeAt(from))
        notifyItemMoved(from, to)
    }

    /**
     * The row at index was changed in place; the payload tells the holder what changed.
     */
    fun notifyItemChangedAt(index: Int, payload: Int) {
        notifyItemChanged(index, payload)
    }

    /**
     * The list was already reordered by its section; only the views move.
     */
    fun moveItem(from: Int, to: Int) {
        notifyItemMoved(from, to)
    }

    fun needsRefresh(section: ActiveSection): Boolean = launcher.lifecycleHelper.isCurrentSection(section)

    fun refresh(index: Int) {
        notifyItemChanged(index)
    }

    fun refresh() {
        notifyDataSetChanged()
    }

    val activeSection: ActiveSection
        get() = launcher.lifecycleHelper.state

    /**
     * A row view. Taps and long presses go to the row it shows; the widget host is the
     * launcher's, which widget rows build their host views with.
     */
    open class Tile(private val launcher: LauncherActivity, host: WidgetHost, view: View) :
        RecyclerView.ViewHolder(view) {

        var boundItem: ItemOptions? = null

        val view: View
            get() = itemView

        open val isHostSupported: Boolean
            get() = false

        val leadingSlotView: View
            get() = itemView.findViewById(R.id.icon_view) ?: itemView

        init {
            view.setOnClickListener { v -> boundItem?.onClick(this, v) }
            view.setOnLongClickListener { v -> boundItem?.onLongClick(this, v) ?: false }
        }

        fun getActivity(): LauncherActivity = launcher

        open fun onRecycled() {}
    }

    open class TextTile(launcher: LauncherActivity, host: WidgetHost, view: View) : Tile(launcher, host, view) {
        val textView: TextView = view.findViewById<TextView>(R.id.text_view)!!
        val labelView: TextView = view.findViewById(R.id.label_view) ?: textView
    }

    /**
     * Icon and label row. It takes icons that its item loads in the background.
     */
    open class IconTile(launcher: LauncherActivity, host: WidgetHost, view: View) :
        TextTile(launcher, host, view), IconTarget {
        val iconView: ImageView = view.findViewById<ImageView>(R.id.icon_view)!!
        private var loadJob: Job? = null

        override fun showIcon(icon: Drawable?) {
            iconView.setImageDrawable(icon)
        }

        override fun setLoadJob(job: Job) {
            loadJob?.cancel()
            loadJob = job
        }

        override fun onIconLoaded(icon: Drawable?) {
            loadJob = null
            iconView.setImageDrawable(icon)
        }

        override fun onRecycled() {
            loadJob?.cancel()
            loadJob = null
        }
    }

    open class BadgeViewHolder(launcher: LauncherActivity, host: WidgetHost, view: View) :
        IconTile(launcher, host, view) {
        val menuView: View = view.findViewById<View>(R.id.menu_view)!!
    }

    /**
     * Row of an expandable notification preview.
     */
    open class Widget(launcher: LauncherActivity, host: WidgetHost, view: View) : Tile(launcher, host, view)
}

