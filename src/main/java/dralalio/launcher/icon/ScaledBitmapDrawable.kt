/*
 * Bounds changes work out the destination rectangle once, so draw only stretches the whole bitmap
 * into it. The caller's colour filter is kept apart from the paint, so greying can replace it and
 * turning selectability back on restores it.
 */
package dralalio.launcher.icon

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable

/**
 * Draws a bitmap centred in the bounds, scaled to [scale] of their width and height. An icon that
 * is not selectable is drawn in grey.
 */
class ScaledBitmapDrawable(
    private val bitmap: Bitmap,
    private val scale: Float = 1f
) : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val dst = Rect()
    private var colorFilter: ColorFilter? = null

    var isSelectable: Boolean = true
        set(value) {
            field = value
            updateFilter()
        }

    override fun draw(canvas: Canvas) {
        // A null source draws the whole bitmap; dst stays empty, so nothing shows, until bounds
        // are first set.
        canvas.drawBitmap(bitmap, null, dst, paint)
    }

    override fun onBoundsChange(bounds: Rect) {
        // With bounds 100 wide and scale 0.8, each side is inset 100 * 0.2 / 2 = 10 px, leaving 80
        // px; a scale above 1 gives negative insets and a rectangle larger than the bounds.
        val insetX = (bounds.width() * (1f - scale) / 2f).toInt()
        val insetY = (bounds.height() * (1f - scale) / 2f).toInt()
        dst.set(bounds.left + insetX, bounds.top + insetY, bounds.right - insetX, bounds.bottom - insetY)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun getAlpha(): Int = paint.alpha

    override fun setColorFilter(colorFilter: ColorFilter?) {
        this.colorFilter = colorFilter
        updateFilter()
    }

    private fun updateFilter() {
        // While not selectable, the grey filter replaces the caller's filter rather than combining
        // with it.
        paint.colorFilter = if (isSelectable) colorFilter
        else ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) })
        invalidateSelf()
    }

    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun getIntrinsicWidth(): Int = bitmap.width

    override fun getIntrinsicHeight(): Int = bitmap.height
}
