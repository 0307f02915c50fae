package dralalio.launcher.imported

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import kotlin.math.abs
import kotlin.math.log10

/**
 * A frame that follows vertical over-scroll of its scrolling children with an elastic resistance,
 * shrinking slightly while dragged. Past the dismiss distance the listeners hear
 * onDragDismissed; a shorter drag springs back and they hear onDragReleased.
 */
class ElasticDragDismissFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Receives the drag of an [ElasticDragDismissFrameLayout]; every callback is optional.
     */
    interface ElasticDragDismissListener {
        /**
         * @param elasticOffset drag fraction, 0 at rest and 1 at the dismiss distance
         * @param elasticOffsetPixels current translation of the frame
         * @param rawOffset drag distance as a fraction of the dismiss distance, without resistance
         * @param rawOffsetPixels drag distance in pixels, without resistance
         */
        fun onDragProgress(elasticOffset: Float, elasticOffsetPixels: Float, rawOffset: Float, rawOffsetPixels: Float) {}

        fun onDragReleased() {}

        fun onDragDismissed() {}
    }

    /**
     * 112 dp.
     */
    private val dragDismissDistance = 112f * resources.displayMetrics.density
    private val dragElasticity = 0.5f
    private val dragDismissScale = 0.95f

    private var totalDrag = 0f
    private var draggingDown = false
    private var draggingUp = false

    private val listeners = ArrayList<ElasticDragDismissListener>()

    fun addListener(listener: ElasticDragDismissListener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeListener(listener: ElasticDragDismissListener) {
        listeners.remove(listener)
    }

    override fun onStartNestedScroll(child: View, target: View, nestedScrollAxes: Int): Boolean {
        // Only vertical nested scrolls are followed.
        return nestedScrollAxes and View.SCROLL_AXIS_VERTICAL != 0
    }

    override fun onNestedPreScroll(target: View, dx: Int, dy: Int, consumed: IntArray) {
        // While dragged, scrolling back towards the rest position moves the frame, not the child.
        if (draggingDown && dy > 0 || draggingUp && dy < 0) {
            dragScale(dy)
            // All of dy is consumed, so the child does not scroll while the frame returns.
            consumed[1] = dy
        }
    }

    override fun onNestedScroll(target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int) {
        // Only the part the child could not scroll, at its ends, drags the frame.
        dragScale(dyUnconsumed)
    }

    override fun onStopNestedScroll(child: View) {
        // The raw drag decides, not the damped translation. On dismiss the frame stays moved and
        // the drag state is kept for the listeners to act on.
        if (abs(totalDrag) >= dragDismissDistance) {
            ArrayList(listeners).forEach { it.onDragDismissed() }
        } else {
            animate()
                .translationY(0f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(200L)
                .setInterpolator(FastOutSlowInInterpolator())
                .setListener(null)
                .start()
            totalDrag = 0f
            draggingDown = false
            draggingUp = false
            dispatchDrag(0f, 0f, 0f, 0f)
            ArrayList(listeners).forEach { it.onDragReleased() }
        }
    }

    private fun dragScale(scroll: Int) {
        if (scroll == 0) return

        totalDrag += scroll

        // The first movement decides the direction; the frame shrinks towards the opposite edge.
        if (scroll < 0 && !draggingUp && !draggingDown) {
            draggingDown = true
            pivotY = height.toFloat()
        } else if (scroll > 0 && !draggingDown && !draggingUp) {
            draggingUp = true
            pivotY = 0f
        }

        // Logarithmic resistance: each further pixel moves the frame a little less.
        val dragFraction = log10(1f + abs(totalDrag) / dragDismissDistance)
        var dragTo = dragFraction * dragDismissDistance * dragElasticity
        if (draggingUp) dragTo *= -1f
        translationY = dragTo

        val scale = 1f - (1f - dragDismissScale) * dragFraction
        scaleX = scale
        scaleY = scale

        // Back at (or past) the rest position: the drag is over.
        if (draggingDown && totalDrag >= 0f || draggingUp && totalDrag <= 0f) {
            totalDrag = 0f
            dragTo = 0f
            draggingDown = false
            draggingUp = false
            translationY = 0f
            scaleX = 1f
            scaleY = 1f
        }
        // rawOffset is capped at 1; rawOffsetPixels keeps the sign of the drag.
        dispatchDrag(dragFraction, dragTo, minOf(1f, abs(totalDrag) / dragDismissDistance), totalDrag)
    }

    private fun dispatchDrag(elasticOffset: Float, elasticOffsetPixels: Float, rawOffset: Float, rawOffsetPixels: Float) {
        ArrayList(listeners).forEach {
            it.onDragProgress(elasticOffset, elasticOffsetPixels, rawOffset, rawOffsetPixels)
        }
    }
}
