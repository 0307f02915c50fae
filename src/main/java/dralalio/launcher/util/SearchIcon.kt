package dralalio.launcher.util

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources

/**
 * Icon a screen shows on the large FAB.
 */
class SearchIcon(context: Context, @DrawableRes val resId: Int) {
    val drawable: Drawable? = AppCompatResources.getDrawable(context, resId)
}
