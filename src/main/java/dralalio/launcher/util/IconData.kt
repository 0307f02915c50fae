/*
 * Encodes a bitmap and, only if encoding gives a non-null result, takes its dominant color, else
 * 0.
 */
package dralalio.launcher.util

import android.graphics.Bitmap
import dralalio.launcher.icon.IconEncoder
import dralalio.launcher.imported.ColorExtractor

class IconData(bitmap: Bitmap) {

    val iconBytes = IconEncoder.encode(bitmap)
    val dominantColor: Int = iconBytes?.let {
        ColorExtractor.dominantColor(bitmap)
    } ?: 0

}
