/*
 * Inflates the primary widget preview layout without attaching it and fills its title, secondary
 * icon and content text. bindContent sets all three, and clearContent resets them to empty values.
 */
package dralalio.launcher.widget

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import dralalio.launcher.R
import dralalio.launcher.core.LauncherActivity

import unnamed.WidgetHost
import unnamed.WidgetPreviewBase

class PrimaryWidgetPreview(activity: LauncherActivity, host: WidgetHost, group: ViewGroup) : WidgetPreviewBase(
    activity, host,
    LayoutInflater.from(group.context).inflate(R.layout.tile_widget_preview_primary, group, false)
, false) {
    private val secondaryIconView: ImageView = view.findViewById(R.id.secondary_icon_image_view)

    private val contentTextView: TextView = view.findViewById(R.id.content_text_view)

    fun bindContent(name: CharSequence?, secondaryName: CharSequence?, primaryIcon: Drawable?, secondaryIcon: Drawable?) {
        secondaryIconView.setImageDrawable(secondaryIcon)
        // The secondary name, not the primary one, fills the content text; the primary name and
        // icon go to the title.
        contentTextView.text = secondaryName

        super.bindTitle(name, primaryIcon)
    }

    fun clearContent() {
        secondaryIconView.setImageDrawable(null)
        contentTextView.text = ""
        super.setTitle(
            "",
            null,
        )
    }
}
