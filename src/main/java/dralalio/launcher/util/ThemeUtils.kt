package dralalio.launcher.util

import android.content.res.Resources
import android.graphics.drawable.Drawable
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.drawable.DrawableCompat

object ThemeUtils {

    /** Called when the home screen is created, so the layout direction follows the configuration. */
    fun init(resources: Resources) {
        // Until this runs, RtlHelper keeps the direction guessed from the locale.
        RtlHelper.update(resources)
    }

    fun tintToolbar(color: Int, toolbar: Toolbar) {
        // Only the background is set; the icons and title keep their colours.
        toolbar.setBackgroundColor(color)
    }

    /** A mutable wrapper that can be tinted without touching other users of the drawable. */
    fun wrap(drawable: Drawable): Drawable = DrawableCompat.wrap(drawable.mutate())
}
