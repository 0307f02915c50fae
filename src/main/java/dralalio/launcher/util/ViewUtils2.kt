/*
 * Gives access to RtlHelper through this object and tints a view's background with one colour.
 */
package dralalio.launcher.util

import android.content.res.ColorStateList
import android.view.View

object ViewUtils2 {

    val RtlHelper get() = dralalio.launcher.util.RtlHelper

    /** Tints the view's background with [color]. */
    fun applyStyle(color: Int, view: View) {
        view.backgroundTintList = ColorStateList.valueOf(color)
    }
}
