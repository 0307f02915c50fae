/*
 * Wraps one drawable and forwards drawing, bounds, alpha, colour filter, state, level, padding and
 * size queries to it, so subclasses can override single calls. Setting itself as the inner
 * drawable's callback routes that drawable's redraw and scheduling requests up through this
 * wrapper's own callback.
 */
package unnamed

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Rect
import android.graphics.drawable.Drawable

/** A drawable that draws another one and passes every setting on to it. */
open class DelegatingDrawable(protected val drawable: Drawable) : Drawable(), Drawable.Callback {

    init {
        drawable.callback = this
    }

    override fun draw(canvas: Canvas) = drawable.draw(canvas)

    override fun onBoundsChange(bounds: Rect) {
        drawable.bounds = bounds
    }

    override fun setAlpha(alpha: Int) {
        drawable.alpha = alpha
    }

    override fun getAlpha(): Int = drawable.alpha

    override fun setColorFilter(colorFilter: ColorFilter?) {
        drawable.colorFilter = colorFilter
    }

    @Suppress("DEPRECATION")
    override fun getOpacity(): Int = drawable.opacity

    override fun getPadding(padding: Rect): Boolean = drawable.getPadding(padding)

    override fun isStateful(): Boolean = drawable.isStateful

    /**
     * setState reports whether the inner drawable changed, which tells the framework whether this
     * wrapper needs redrawing.
     */
    override fun onStateChange(state: IntArray): Boolean = drawable.setState(state)

    override fun onLevelChange(level: Int): Boolean = drawable.setLevel(level)

    override fun getIntrinsicWidth(): Int = drawable.intrinsicWidth

    override fun getIntrinsicHeight(): Int = drawable.intrinsicHeight

    override fun invalidateDrawable(who: Drawable) = invalidateSelf()

    override fun scheduleDrawable(who: Drawable, what: Runnable, `when`: Long) =
        scheduleSelf(what, `when`)

    override fun unscheduleDrawable(who: Drawable, what: Runnable) = unscheduleSelf(what)
}
