package dralalio.launcher.util

import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.View
import androidx.core.graphics.drawable.DrawableCompat
import java.util.Locale

/**
 * Layout direction of the launcher and drawable tinting.
 */
object RtlHelper {

    /**
     * Guessed from the default locale until update reads the configuration.
     */
    private var rtl = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL

    /** Reads the layout direction of the current configuration. */
    fun update(resources: Resources) {
        rtl = resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
    }

    fun isRtl(): Boolean = rtl

    /** A tinted copy; the drawable's shared state is left alone. */
    fun tintDrawable(drawable: Drawable, color: Int): Drawable {
        // The wrapper is mutated first, so the tint does not reach other drawables sharing its
        // state.
        val wrapped = ThemeUtils.wrap(drawable)
        DrawableCompat.setTint(wrapped, color)
        return wrapped
    }
}
