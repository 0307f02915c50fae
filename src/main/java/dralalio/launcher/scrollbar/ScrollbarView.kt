package dralalio.launcher.scrollbar

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.EdgeEffect
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import kotlin.math.abs

/**
 * Container of the home list. It draws the fast scroller track over the list, hands touches that
 * start at the screen edges to it, and moves the list with the overscroll at its ends.
 */
class ScrollbarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr) {

    private val launcher = LauncherApplication.getLauncher(context)

    /**
     * The controller gets the same scroller. Once the view is laid out, onSizeChanged will not
     * fire again, so the current size is passed on at once.
     */
    var scrollbar: FastScroller? = null
        set(value) {
            field = value
            launcher.scrollbarController.scroller = value
            if (value != null && width > 0) {
                value.onSizeChanged(width, height, width, height)
            }
        }

    private var scrollbarEnabled = true
    private var insetTop = 0
    private var insetBottom = 0
    private var downHandled = false
    private var releaseAnimator: ValueAnimator? = null

    /**
     * Positive moves the list down and negative up, within a sixth of the view height either way.
     */
    private var overscrollOffset = 0f

    /**
     * Offset of the list at its ends. Setting it applies a scroll delta: the list moves against the
     * scroll, less the further it is out, and never past its resting place.
     */
    var overscroll: Float
        get() = overscrollOffset
        set(delta) {
            // A new pull takes over from a spring-back that is still running.
            releaseAnimator?.cancel()
            // With a height of 1200, max is 200. Damping is 0.5 at rest, 0.25 at an offset of 100
            // and 0 at 200. So a delta of 40 at rest moves the list 20 px.
            val max = height / 6f
            val damping = if (max > 0f) 0.5f * (1f - abs(overscrollOffset) / max) else 0f
            var value = overscrollOffset - delta * damping
            // Scrolling back stops at the resting place instead of crossing to the other end.
            if (overscrollOffset > 0f && value < 0f || overscrollOffset < 0f && value > 0f) value = 0f
            applyOverscroll(value.coerceIn(-max, max))
        }

    private fun applyOverscroll(value: Float) {
        overscrollOffset = value
        // The list is the only child.
        getChildAt(0)?.translationY = value
    }

    /** Springs the list back to its resting place. */
    fun releaseOverscroll() {
        val start = overscroll
        // Nothing happens at rest, and a spring-back already running is not started again.
        if (start == 0f || releaseAnimator?.isRunning == true) return
        releaseAnimator = ValueAnimator.ofFloat(start, 0f).apply {
            duration = resources.getInteger(R.integer.scrollbar_animation_time_press).toLong()
            // Goes through applyOverscroll, not the setter, which would cancel this very animator.
            addUpdateListener { applyOverscroll(it.animatedValue as Float) }
            start()
        }
    }

    fun createEdgeEffectFactory(): RecyclerView.EdgeEffectFactory = object : RecyclerView.EdgeEffectFactory() {
        override fun createEdgeEffect(view: RecyclerView, direction: Int): EdgeEffect = object : EdgeEffect(view.context) {
            // Pulls are already turned into overscroll by the layout manager; no glow is drawn.
            override fun onPull(deltaDistance: Float) {}
            override fun onPull(deltaDistance: Float, displacement: Float) {}
            override fun onRelease() = releaseOverscroll()
            override fun onAbsorb(velocity: Int) = releaseOverscroll()
            // Always finished and never drawn, so these effects show no glow.
            override fun isFinished() = true
            override fun draw(canvas: Canvas) = false
        }
    }

    fun setScrollbarEnabled(enabled: Boolean) {
        scrollbarEnabled = enabled
        // Disabling during a drag ends it at once, without the release animation.
        if (!enabled) scrollbar?.endDrag(false)
        invalidate()
    }

    /** Heights at the top and bottom where a touch is left to the list. */
    fun setScrollbarInsets(top: Int, bottom: Int) {
        insetTop = top
        insetBottom = bottom
    }

    private val isDarkText get() = launcher.themeManager.isDarkText

    /** The wallpaper is light when the home screen uses dark text on it. */
    fun isLightWallpaper(): Boolean = isDarkText

    val textColorOnWallpaper: Int
        get() = context.getColor(if (isDarkText) R.color.text_on_light_wallpaper else R.color.text_on_dark_wallpaper)

    val textShadowColorOnWallpaper: Int
        get() = context.getColor(if (isDarkText) R.color.text_shadow_on_light_wallpaper else R.color.text_shadow_on_dark_wallpaper)

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        scrollbar?.onSizeChanged(w, h, oldw, oldh)
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (scrollbarEnabled) {
            // Drawn after the children, so the track lies over the list.
            scrollbar?.drawSections(canvas)
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val scroller = scrollbar
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            downHandled = false
            // Only a press between the insets and inside an edge zone is offered to the scroller.
            // If it declines, the list keeps the gesture.
            val inZone = scroller != null && scrollbarEnabled
                    && ev.y >= insetTop && ev.y <= height - insetBottom
                    && (scroller.isInEndZone(ev.x) || scroller.isInLeftZone(ev.x))
            if (inZone && scroller!!.onTouchEvent(ev)) {
                downHandled = true
                // Keeps ancestors from taking the gesture over while the track is dragged.
                parent?.requestDisallowInterceptTouchEvent(true)
                return true
            }
        }
        return false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Only a press the scroller took in onInterceptTouchEvent is followed here.
        val scroller = scrollbar
        if (!downHandled || scroller == null) return false
        // The scroller already got the down event during interception.
        if (ev.actionMasked != MotionEvent.ACTION_DOWN) {
            scroller.onTouchEvent(ev)
        }
        if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
            // Cleared so the next gesture has to be accepted in onInterceptTouchEvent again.
            downHandled = false
        }
        return true
    }
}
