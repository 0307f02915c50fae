package unnamed

import android.graphics.drawable.Drawable

/**
 * What a list row shows of an item: its label and icon.
 */
interface ItemDisplay {
    val label: String
    val isPinned: Boolean
    val isImageLoaded: Boolean
    /**
     * Nullable: an item may have no icon.
     */
    val icon: Drawable?
    val defaultIcon: Drawable?
}
