/*
 * Draws a filled, anti-aliased circle in one fixed color, centred in the drawable's bounds. Each
 * bounds change recomputes the centre and radius through the overridable updateGeometry.
 * Subclasses can read the centre but cannot set it.
 */
package dralalio.launcher.sesame

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable

abstract class CircleDrawable(
        context: Context,
        private val color: Int
) : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
        color = this@CircleDrawable.color
    }

    protected var centerX = 0f
        private set

    protected var centerY = 0f
        private set

    private var radius = 0f

    override fun draw(canvas: Canvas) {
        canvas.drawCircle(centerX, centerY, radius, paint)
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        bounds?.let {
            updateGeometry(it)
        }
    }

    /**
     * The radius is 11/24 of the width, so bounds 48 px wide give radius 22 and diameter 44,
     * leaving 2 px on each side. Height is ignored, so with a shorter height the circle extends
     * past the bounds vertically.
     */
    protected open fun updateGeometry(bounds: Rect) {
        val size = bounds.width().toFloat()
        centerX = bounds.exactCenterX()
        centerY = bounds.exactCenterY()
        radius = size * (11f / 24)
    }

    /**
     * Alpha and color filters are refused by throwing, and getAlpha reports 255 regardless, so the
     * circle's look comes only from the constructor color.
     */
    override fun setAlpha(alpha: Int) = throw UnsupportedOperationException()

    override fun getAlpha(): Int = 255

    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun setColorFilter(colorFilter: ColorFilter?) = throw UnsupportedOperationException()
}
