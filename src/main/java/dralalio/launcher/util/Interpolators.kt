package dralalio.launcher.util

import android.view.animation.Interpolator
import android.view.animation.PathInterpolator

/**
 * Cubic Bézier curves with fixed control points; each call returns a new instance.
 */
object Interpolators {
    /** Fast start, slow end: for views coming in. */
    fun enterInterpolator(): Interpolator = PathInterpolator(0f, 0f, 0.2f, 1f)

    /** Slow start, fast end: for views going out. */
    fun exitInterpolator(): Interpolator = PathInterpolator(0.4f, 0f, 1f, 1f)
}
