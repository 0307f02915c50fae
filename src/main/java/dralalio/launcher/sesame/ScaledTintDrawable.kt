/*
 * Paints its ColorFillDrawable base in the given color, then draws a tinted child drawable over
 * it, centred and sized as a square fraction of the width. Intrinsic and minimum sizes are taken
 * from the child rather than the fill, so layout measures the icon it wraps.
 */
package dralalio.launcher.sesame

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable

class ScaledTintDrawable(
        private val drawable: Drawable,
        tint: Int,
        color: Int,
        private val scale: Float
) : ColorFillDrawable(color) {

    /**
     * Copies this drawable's current visibility, state and level to the child once, at
     * construction; no override in this class forwards later changes.
     */
    init {
        drawable.setTint(tint)
        drawable.setVisible(isVisible, true)
        drawable.setState(state)
        drawable.setLevel(level)
        invalidateSelf()
    }

    /**
     * The child becomes a square with side width * scale, centred on the bounds, so width 100 and
     * scale 0.5 give cx ± 25 and cy ± 25. Height does not affect its size, and edges are truncated
     * by toInt.
     */
    private fun applyScaledBounds(bounds: Rect) {
        bounds.apply {
            val cx = exactCenterX()
            val cy = exactCenterY()
            val w2 = bounds.width() * (scale / 2f)
            drawable.setBounds(
                    (cx - w2).toInt(), (cy - w2).toInt(),
                    (cx + w2).toInt(), (cy + w2).toInt()
            )
        }
    }

    /**
     * The base fill is drawn first so the tinted child paints over it.
     */
    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        drawable.draw(canvas)
    }

    override fun getIntrinsicHeight(): Int {
        return drawable.intrinsicHeight
    }

    override fun getIntrinsicWidth(): Int {
        return drawable.intrinsicWidth
    }

    override fun getMinimumHeight(): Int {
        return drawable.minimumHeight
    }

    override fun getMinimumWidth(): Int {
        return drawable.minimumWidth
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        bounds?.apply {
            applyScaledBounds(this)
        }
    }
}
