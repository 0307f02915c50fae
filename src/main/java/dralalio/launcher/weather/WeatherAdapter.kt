/*
 * Shows an array of tiles in a RecyclerView. setItems swaps in the whole array and redraws.
 * onCreateViewHolder inflates the layout given to the constructor, and onBindViewHolder copies the
 * label, text and icon of the tile at that position into the holder's three views.
 */
package dralalio.launcher.weather

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R

/**
 * Tiles of one forecast row of the weather dialog (hourly or daily), each a label, an icon and a
 * temperature text.
 */
class WeatherAdapter(@LayoutRes private val layout: Int) : RecyclerView.Adapter<WeatherAdapter.ViewHolder>() {

    class TileItem(val time: Long, val text: CharSequence, val label: CharSequence, val icon: Drawable?)

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val labelView: TextView = view.findViewById(R.id.label_text_view)!!
        val iconView: ImageView = view.findViewById(R.id.icon_image_view)!!
        val textView: TextView = view.findViewById(R.id.text_view)!!
    }

    private var items: Array<TileItem> = emptyArray()

    init {
        // Ids come from each tile's time, so the tiles of one array need distinct times for the
        // RecyclerView to tell them apart across updates.
        setHasStableIds(true)
    }

    fun setItems(items: Array<TileItem>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun getItemId(position: Int): Long = items[position].time

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.labelView.text = item.label
        holder.textView.text = item.text
        holder.iconView.setImageDrawable(item.icon)
        // INVISIBLE rather than GONE keeps the icon's space, so a tile without an icon keeps the
        // same layout as the others.
        holder.iconView.visibility = if (item.icon == null) View.INVISIBLE else View.VISIBLE
    }
}
