package dralalio.launcher.util

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import unnamed.DrawableLoader

/**
 * Icon a screen shows on the large FAB.
 */
class SearchIcon(context: Context, @DrawableRes resId: Int) {
    /**
     * Nullable: callers must handle a missing icon.
     */
    val drawable: Drawable? = DrawableLoader.getDrawable(context, resId)
}
