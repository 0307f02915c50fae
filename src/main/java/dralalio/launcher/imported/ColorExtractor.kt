package dralalio.launcher.imported

import android.graphics.Bitmap
import android.graphics.Color

/** Finds the colour an icon is mostly made of. */
object ColorExtractor {

    private const val HUE_BINS = 36
    private const val MAX_SAMPLES = 40

    /**
     * Samples up to MAX_SAMPLES x MAX_SAMPLES pixels, groups the opaque ones by hue (weighted by
     * saturation and brightness, so greys count little) and returns the average colour of the
     * strongest hue group; 0 when the bitmap has no opaque pixel.
     */
    fun dominantColor(bitmap: Bitmap): Int {
        // E.g. a 192 px wide bitmap gives step 4, so 48 columns are sampled. A bitmap under 80 px
        // wide is sampled in every column.
        val stepX = maxOf(1, bitmap.width / MAX_SAMPLES)
        val stepY = maxOf(1, bitmap.height / MAX_SAMPLES)
        val weights = FloatArray(HUE_BINS)
        val sums = Array(HUE_BINS) { FloatArray(3) }
        val hsv = FloatArray(3)
        for (y in 0 until bitmap.height step stepY) {
            for (x in 0 until bitmap.width step stepX) {
                val color = bitmap.getPixel(x, y)
                // Pixels under half alpha are skipped.
                if (Color.alpha(color) < 128) continue
                Color.colorToHSV(color, hsv)
                // Bins are 10 degrees wide, so hue 355 falls in bin 35. The clamp keeps a hue of
                // 360 in range.
                val bin = (hsv[0] / 360f * HUE_BINS).toInt().coerceIn(0, HUE_BINS - 1)
                // The 0.01 lets pure greys count, so total is 0 only when no pixel was opaque.
                val weight = hsv[1] * hsv[2] + 0.01f
                weights[bin] += weight
                sums[bin][0] += Color.red(color) * weight
                sums[bin][1] += Color.green(color) * weight
                sums[bin][2] += Color.blue(color) * weight
            }
        }
        val best = weights.indices.maxByOrNull { weights[it] } ?: return 0
        val total = weights[best]
        if (total == 0f) return 0
        return Color.rgb(
            (sums[best][0] / total).toInt(),
            (sums[best][1] / total).toInt(),
            (sums[best][2] / total).toInt()
        )
    }
}
