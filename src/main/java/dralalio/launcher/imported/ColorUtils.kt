package dralalio.launcher.imported

import android.graphics.Color
import kotlin.math.min

object ColorUtils {

    /**
     * A light tint of the colour on which the colour itself reads with a contrast of at least 4.5,
     * or white when no lighter tint reaches it.
     */
    fun adjustForContrast(color: Int): Int {
        // calculateContrast needs an opaque background, and the tint blended from an opaque colour
        // is opaque too.
        val opaque = androidx.core.graphics.ColorUtils.setAlphaComponent(color, 255)
        var ratio = 0.8f
        var tint = androidx.core.graphics.ColorUtils.blendARGB(opaque, Color.WHITE, ratio)
        // Steps of 0.05 from 0.8 reach white after at most four blends; min() keeps float rounding
        // from passing 1.
        while (ratio < 1f && androidx.core.graphics.ColorUtils.calculateContrast(opaque, tint) < 4.5) {
            ratio = min(1f, ratio + 0.05f)
            tint = androidx.core.graphics.ColorUtils.blendARGB(opaque, Color.WHITE, ratio)
        }
        return tint
    }
}
