/*
 * Draws a circle background from CircleDrawable and paints a tinted child drawable centered inside
 * it. The constructor tints the child and copies this drawable's visibility, state and level to
 * it. Each updateGeometry call resizes the child around the circle's center, draw paints the
 * circle first and then the child, and the intrinsic and minimum sizes come from the child.
 */
package dralalio.launcher.sesame

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable

import dralalio.launcher.R

import unnamed.getColorCompat

/** Circular drawable with a tinted inner drawable. */
class IconDrawable(
    context: Context,
    private val drawable: Drawable,
    tint: Int,
    backgroundColor: Int = context.getColorCompat(R.color.grey_100)
) : CircleDrawable(context, backgroundColor) {
    init {
        drawable.setTint(tint)
        drawable.setVisible(isVisible, true)
        drawable.setState(state)
        drawable.setLevel(level)
        invalidateSelf()
    }

    override fun updateGeometry(rect: Rect) {
        super.updateGeometry(rect)
        // Half the side of the child's square, as 3/11 of the width, so the child spans 6/11 of
        // it; for width 110 the child is 60 by 60 around the center. The float literal keeps this
        // from being integer division, which would give 0.
        val padding = rect.width() * (3 / 11f)
        drawable.setBounds(
            (centerX - padding).toInt(), (centerY - padding).toInt(),
            (centerX + padding).toInt(), (centerY + padding).toInt()
        )
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        drawable.draw(canvas)
    }

    override fun getIntrinsicWidth() = drawable.intrinsicWidth
    override fun getIntrinsicHeight() = drawable.intrinsicHeight
    override fun getMinimumWidth() = drawable.minimumWidth
    override fun getMinimumHeight() = drawable.minimumHeight
}
