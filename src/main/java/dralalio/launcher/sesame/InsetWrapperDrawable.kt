/*
 * Lays a wrapped drawable out inside a smaller centred rectangle. On each bounds change it
 * computes one inset from the width, hands the shrunk rectangle to the delegating base, and
 * reports the same inset as extra padding. Reported opacity is never OPAQUE, because the margin
 * around the content stays uncovered.
 */
package dralalio.launcher.sesame

import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable

import kotlin.math.roundToInt

import unnamed.DelegatingDrawable

/**
 * Wraps a drawable and insets it on every side by a fraction of its width.
 */
class InsetWrapperDrawable(
        drawable: Drawable,
        private val insetRatio: Float
) : DelegatingDrawable(drawable) {

    private var inset = 0

    private val insetBounds = Rect()

    override fun getOpacity(): Int {
        val opacity = super.getOpacity()
        return if (opacity != PixelFormat.OPAQUE) opacity else PixelFormat.TRANSLUCENT
    }

    /**
     * Padding adds the inset from the last bounds change to every side of what the delegate
     * reports, so before any bounds are set it adds zero. It returns true even when the total is
     * zero.
     */
    override fun getPadding(output: Rect): Boolean {
        super.getPadding(output)
        output.apply {
            left += inset
            top += inset
            right += inset
            bottom += inset
        }
        return true
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        if (bounds == null) return
        val out = insetBounds
        // insetRatio is the share of the width the content keeps: width 100 and ratio 0.8 give
        // inset = round(100 * 0.1) = 10, leaving an 80-wide rectangle. A ratio above 1 gives a
        // negative inset, which grows the rectangle instead.
        inset = (bounds.width() * ((1f - insetRatio) / 2f)).roundToInt()
        out.set(bounds)
        out.apply {
            left += inset
            top += inset
            right -= inset
            bottom -= inset
        }
        super.onBoundsChange(out)
    }
}
