package unnamed

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.chip.ChipGroup
import dralalio.launcher.R
import dralalio.launcher.core.LauncherActivity

/**
 * View holders of a notification tile (layout tile_notification, list view type 4).
 */
object NotificationAdapter {

    /**
     * The header and the text lines.
     */
    open class CollapsedHolder(launcher: LauncherActivity, itemView: View) :
        WidgetTileBase.Widget(launcher, launcher.widgetHost, itemView) {
        /**
         * Each view is asserted non-null: a layout missing one fails when the holder is built, not
         * when it is bound.
         */
        val appNameView: TextView = itemView.findViewById<TextView>(R.id.notification_app_name)!!
        val titleView: TextView = itemView.findViewById<TextView>(R.id.notification_title)!!
        val contentView: AppCompatTextView = itemView.findViewById<AppCompatTextView>(R.id.notification_content)!!
        val headerTimeContainer: View = itemView.findViewById<View>(R.id.notification_time_container)!!
        val headerTimeView: TextView = itemView.findViewById<TextView>(R.id.notification_time)!!
    }

    /**
     * The whole tile: header icons and sub text, large icon, picture and the action chips.
     */
    open class ComponentBase(launcher: LauncherActivity, itemView: View) :
        CollapsedHolder(launcher, itemView), PictureTile {
        val chipGroup: ChipGroup = itemView.findViewById<ChipGroup>(R.id.notification_chip_group)!!
        val smallIconView: ImageView = itemView.findViewById<ImageView>(R.id.notification_small_icon)!!
        val headerSubTextView: TextView = itemView.findViewById<TextView>(R.id.notification_sub_text)!!
        val headerSubTextContainer: View = itemView.findViewById<View>(R.id.notification_sub_text_container)!!
        /**
         * Unlike the other views this one may be absent from the layout, so it is nullable and
         * callers must check.
         */
        val largeIconView: ImageView? = itemView.findViewById(R.id.notification_large_icon)
        val expandedImageView: ImageView = itemView.findViewById<ImageView>(R.id.notification_picture)!!

        /**
         * Code handling any PictureTile loads into the expanded picture view of the notification.
         */
        override val picture: ImageView
            get() = expandedImageView

        init {
            // Like a tap on the tile, a tap on the expand button goes to the row shown.
            itemView.findViewById<View>(R.id.expand_button)!!.setOnClickListener { v -> boundItem?.onClick(this, v) }
        }
    }
}
