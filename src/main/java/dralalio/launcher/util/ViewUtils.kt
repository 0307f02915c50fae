package dralalio.launcher.util

import android.animation.Animator
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.content.Context
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewPropertyAnimator
import android.view.animation.AccelerateInterpolator
import android.view.animation.Interpolator
import android.view.animation.OvershootInterpolator
import kotlin.math.hypot
import kotlin.math.max

/**
 * View helpers: launch bundles, bounds, and the enter/exit animations of the dialogs.
 */
object ViewUtils {

    /** Java callers reach the object through this field. */
    @JvmField
    val instance: ViewUtils = this

    /**
     * The exit is shorter than the enter.
     */
    private const val ENTER_DURATION = 300L
    private const val EXIT_DURATION = 200L
    private const val START_SCALE = 0.8f

    fun tint(drawable: Drawable, color: Int): Drawable = RtlHelper.tintDrawable(drawable, color)

    fun isRtl(): Boolean = RtlHelper.isRtl()

    /* Launch bundles */

    fun makeBundle(context: Context): Bundle? = LaunchOptions.makeOptionsBundle(context)

    /**
     * A null view gives a null bundle, which means the default launch animation.
     */
    fun bundleFor(view: View?): Bundle? = view?.let { LaunchOptions.makeViewOptionsBundle(it) }

    fun createLaunchOptions(view: View?): Bundle? = bundleFor(view)

    fun launchOptions(view: View): Bundle? = LaunchOptions.makeViewOptionsBundle(view)

    /** Bounds of the view on the screen. */
    fun viewBounds(view: View): Rect = ErrorReporter.viewRect(view)

    /* Interpolators */

    fun enterInterpolator(): Interpolator = Interpolators.enterInterpolator()

    fun exitInterpolator(): Interpolator = Interpolators.exitInterpolator()

    /**
     * A new instance on each call, with the default tension.
     */
    fun getOvershoot(): Interpolator = OvershootInterpolator()

    fun getAccelerate(): Interpolator = AccelerateInterpolator()

    /* Dialog animations */

    /** Grows the dialog from its start scale and fades it in, on a hardware layer. */
    fun animateIn(view: View) {
        // Only the end state is set here; the caller must first set the view to START_SCALE and
        // alpha 0, or it does not grow or fade.
        view.animate().scaleX(1f).scaleY(1f).alpha(1f)
                .setDuration(ENTER_DURATION)
                .setInterpolator(enterInterpolator())
                .withLayer()
    }

    /** Fades the scrim behind a dialog in. */
    fun fadeIn(view: View) {
        view.animate().alpha(1f)
                .setDuration(ENTER_DURATION)
                .setInterpolator(enterInterpolator())
    }

    /** Shrinks the dialog back to its start scale and fades it out, on a hardware layer. */
    fun animateOut(view: View) {
        // Ends at the scale a dialog is expected to start from, so the next animateIn grows it
        // from there.
        view.animate().scaleX(START_SCALE).scaleY(START_SCALE).alpha(0f)
                .setDuration(EXIT_DURATION)
                .setInterpolator(exitInterpolator())
                .withLayer()
    }

    /** Fades the view out; the caller may add an end action. */
    fun animateFadeOut(view: View): ViewPropertyAnimator =
            view.animate().alpha(0f)
                    .setDuration(EXIT_DURATION)
                    .setInterpolator(exitInterpolator())

    /**
     * Same as animateFadeOut.
     */
    fun fadeOut(view: View): ViewPropertyAnimator = animateFadeOut(view)

    object Reveal {
        /** Circular reveal of [view] from (cx, cy), or its reverse, covering the whole view. */
        fun createRevealAnimator(view: View, cx: Int, cy: Int, reverse: Boolean): Animator {
            // The distance to the farthest corner, so the circle covers the whole view; e.g. a
            // 300×400 view with centre (100, 100) gives hypot(200, 300) ≈ 360.6.
            val radius = hypot(max(cx, view.width - cx).toFloat(), max(cy, view.height - cy).toFloat())
            // Forward grows from 0 to radius, reverse shrinks from radius to 0; the animator is
            // returned unstarted.
            return ViewAnimationUtils.createCircularReveal(view, cx, cy,
                    if (reverse) radius else 0f, if (reverse) 0f else radius)
        }
    }
}
