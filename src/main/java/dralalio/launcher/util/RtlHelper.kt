package dralalio.launcher.util

import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.View
import java.util.Locale

object RtlHelper {

    /**
     * True when the default locale is written right to left.
     */
    fun isRtl(): Boolean = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL

    /**
     * A tinted copy of the drawable; the original, which may be shared, is left as it is.
     */
    fun tintDrawable(drawable: Drawable?, color: Int): Drawable? {
        return drawable?.mutate()?.apply { setTint(color) }
    }
}
