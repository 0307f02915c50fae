/*
 * Reads a dimension resource as whole pixels, for callers needing an Int.
 */
package dralalio.launcher.util

import android.content.Context
import androidx.annotation.DimenRes

object ResourceUtils {
    fun getDimensionPx(context: Context, @DimenRes id: Int): Int = context.resources.getDimensionPixelSize(id)
}
