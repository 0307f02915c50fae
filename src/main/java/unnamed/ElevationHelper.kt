/*
 * Sets a view's elevation in pixels through ViewCompat.
 */
package unnamed

import android.view.View
import androidx.core.view.ViewCompat

object ElevationHelper {
    fun setElevation(view: View, elevation: Float) {
        ViewCompat.setElevation(view, elevation)
    }
}
