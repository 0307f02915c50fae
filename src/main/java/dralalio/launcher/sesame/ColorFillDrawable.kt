/*
 * Abstract drawable that fills its whole canvas clip with one fixed color. It reports full alpha
 * and translucent opacity but throws on alpha or color-filter changes, so callers must not set
 * either.
 */
package dralalio.launcher.sesame

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

abstract class ColorFillDrawable(private val color: Int) : Drawable() {
    override fun draw(canvas: Canvas) {
        canvas.drawColor(color)
    }

    override fun setAlpha(alpha: Int) {
        throw UnsupportedOperationException()
    }

    override fun setColorFilter(filter: ColorFilter?) {
        throw UnsupportedOperationException()
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    override fun getAlpha(): Int {
        return 255
    }
}
