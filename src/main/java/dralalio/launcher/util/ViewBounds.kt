package dralalio.launcher.util

import android.graphics.Rect
import android.view.View

/**
 * The view's bounds on the screen, null while it is not attached.
 */
fun View.getViewBounds(): Rect? {
    // Checked first: a view without a window has no screen position.
    if (!isAttachedToWindow) return null
    val location = IntArray(2)
    getLocationOnScreen(location)
    return Rect(location[0], location[1], location[0] + width, location[1] + height)
}
