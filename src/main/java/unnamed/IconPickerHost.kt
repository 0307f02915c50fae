package unnamed

import android.graphics.drawable.Drawable
import dralalio.launcher.icon.IconPack

/** A screen that offers the icons of a pack for one item and applies the one picked. */
interface IconPickerHost {
    val iconPack: IconPack
    val editLabel: CharSequence

    /**
     * Icons are cached by key, so the picker can reuse them instead of reloading them from the
     * pack.
     */
    fun cacheIcon(key: Int, drawable: Drawable)

    fun getCachedIcon(key: Int): Drawable?

    fun applyIcon(drawable: Drawable)
}
