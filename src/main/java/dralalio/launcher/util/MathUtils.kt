package dralalio.launcher.util

import kotlin.math.max
import kotlin.math.min

object MathUtils {

    /**
     * If minValue exceeds maxValue the result is minValue.
     */
    fun clamp(minValue: Float, value: Float, maxValue: Float): Float = max(minValue, min(value, maxValue))

    /**
     * Returns where [v] lies between [minVal] and [maxVal] as a fraction (0 at [minVal], 1 at [maxVal]).
     */
    fun reverseLerp(minVal: Long, maxVal: Long, v: Long): Float {
        // Example: minVal 10, maxVal 30, v 15 gives 5/20 = 0.25; values outside the range give
        // results below 0 or above 1.
        val nWidth = maxVal - minVal
        if (nWidth == 0L) throw IllegalArgumentException("Can't reverse interpolate with domain size of 0")
        return (v - minVal).toFloat() / nWidth
    }

    /**
     * Same result as lerp, written as a weighted sum.
     */
    fun mix(a: Float, b: Float, amt: Float): Float = a * (1f - amt) + b * amt

    fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t
}
