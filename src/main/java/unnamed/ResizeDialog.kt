/*
 * Lets the user drag two handles to set the home screen's top padding and the height of the
 * current widget, if there is one. On creation the dialog inflates its layout into the activity's
 * root view, and the first global layout places each handle at its max position and animates its
 * line and buttons in. Every touch on a handle goes through onTouch, which records the grab
 * offset, clamps the view while dragging and hands the release point and fling velocity to that
 * handle's applyPosition. Dismissal runs each handle's onDestroy, which animates it out, removes
 * the dialog view after a delay and saves changed settings.
 */
package unnamed

import android.os.Handler
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewPropertyAnimator
import android.view.ViewTreeObserver
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import dralalio.launcher.R
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.ClickableConstraintLayout
import dralalio.launcher.util.DismissView
import dralalio.launcher.util.ErrorReporter
import dralalio.launcher.util.LayoutInfo
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.ViewUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ResizeDialog(launcher: LauncherActivity, activity: HomeActivity, model: ResizeWidget) :
        BaseDialog<ResizeWidget>(launcher, activity, model),
        ViewTreeObserver.OnGlobalLayoutListener,
        View.OnTouchListener {

    /**
     * Gap between the finger's raw Y and the handle's top at ACTION_DOWN, so the grab point stays
     * under the finger: rawY 900 with view.y 850 gives 50.
     */
    private var dragOffset = 0f
    private var dragY = 0f

    private val screenLayout = launcher.layoutInfo

    private val handleHeight = activity.resources.getDimension(R.dimen.material72)
    /**
     * Lowest allowed handle center: screen height minus top inset minus half the handle. With
     * height 2000, top 100 and a 189 px handle this is 2000 - 100 - 94 = 1806.
     */
    private val maxTranslation = screenLayout.height - screenLayout.top - (handleHeight / 2f).toInt()
    private val maxTranslationF: Float = maxTranslation.toFloat()

    private val dialogView: ClickableConstraintLayout = activity.layoutInflater.inflate(
            R.layout.dialog_resize, activity.rootView, false
    ) as ClickableConstraintLayout
    private val dismissView: DismissView = dialogView.findViewById(R.id.dismiss_view) as DismissView
    private val paddingHandle: PaddingResizeHandle = PaddingResizeHandle()

    /**
     * One tracker is shared by both handles and fed every event; it is recycled in onDismissed.
     */
    private var velocityTracker = VelocityTracker.obtain()
    private val maxFlingVelocity: Float = ViewConfiguration.get(activity).scaledMaximumFlingVelocity.toFloat()

    /**
     * Null when the widget host has no current widget, in which case only the padding handle is
     * placed and animated.
     */
    private val widgetHandle: WidgetResizeHandle?

    init {
        activity.scrollController.scrollToTop()
        activity.rootView.addView(dialogView)
        // Handle placement waits for this callback because it needs the measured handle heights to
        // center them.
        dialogView.viewTreeObserver.addOnGlobalLayoutListener(this)

        dismissView.clickWithoutMovementListener = Callback0 {
            dismiss()
        }

        widgetHandle = launcher.widgetHost.currentWidget?.let { WidgetResizeHandle(it) }
        // An empty click listener makes the widget handle clickable, so taps on it are consumed
        // without action.
        widgetHandle?.handleView?.setOnClickListener { }
    }

    override fun onGlobalLayout() {
        // Removed first so placement runs once; later layouts would otherwise snap both handles
        // back to their max positions.
        dialogView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        paddingHandle.onGlobalLayout()
        widgetHandle?.onGlobalLayout()
    }

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        velocityTracker.addMovement(event)
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                dragOffset = event.rawY - view.y
                getHandleForView(view).cancelAnimation()
                widgetHandle?.apply {
                    cancelAnimation()
                    // While the padding handle is held, the widget handle hides its buttons and
                    // switches to the stiff follow spring, because dragTo drives it on every move.
                    if (view.id == R.id.resize_handle_padding) {
                        animateMoveButton(false)
                        setUndoButtonVisibility(false)
                        settle()
                    }
                }
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                var y = event.rawY - dragOffset
                dragY = y
                // Keeps the handle's top at 0 or below and its bottom within maxTranslationF: with
                // 1806 and a 189 px handle, y 1700 becomes 1617.
                if (y <= 0) {
                    y = 0f
                } else if (y + handleHeight > maxTranslationF) {
                    y = maxTranslationF - handleHeight
                }
                view.y = y
                if (view.id == R.id.resize_handle_padding) {
                    // Passes the padding handle's center; the widget handle adds its own offset to
                    // it.
                    widgetHandle?.dragTo(view.y + view.height / 2f)
                }

                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Units of 1000 give pixels per second, capped at the system's maximum fling
                // velocity.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity)

                // The released center and velocity go to the touched handle; a nonzero velocity
                // picks the bouncier fling spring.
                getHandleForView(view).applyPosition((view.y + (view.height / 2f)).toInt(), velocityTracker.yVelocity)

                // Both handles refresh their buttons, because moving the padding handle also moves
                // the widget handle.
                paddingHandle.setUndoButtonVisibility()
                widgetHandle?.setUndoButtonVisibility()
                paddingHandle.animateMoveButton(true)
                widgetHandle?.animateMoveButton(true)
                return true
            }
        }

        return false
    }

    override fun onDismissed() {
        super.onDismissed()
        paddingHandle.onDestroy()
        widgetHandle?.onDestroy()
        velocityTracker.recycle()
    }

    /**
     * The widget id only arrives here when widgetHandle exists, since that view gets its touch
     * listener in the handle's init.
     */
    private fun getHandleForView(view: View): ResizeHandle {
        return when (view.id) {
            R.id.resize_handle_padding -> paddingHandle
            R.id.resize_handle_widget -> widgetHandle!!
            else -> throw SwitchCaseException(view.id)
        }
    }

    override fun onShow() {}

    /**
     * maxTranslation and the handle limits are computed from the layout at construction, so any
     * layout change closes the dialog.
     */
    override fun onLayoutChanged(layout: LayoutInfo) {
        super.onLayoutChanged(layout)
        dismiss()
    }

    /**
     * One draggable horizontal handle whose position is tracked as the Y of its center; subclasses
     * supply the bounds and the clamping.
     */
    abstract inner class ResizeHandle(val handleView: View) : ViewTreeObserver.OnGlobalLayoutListener, View.OnClickListener {

        private val lineView: View = handleView.findViewById(R.id.line)
        private val moveButton: View = handleView.findViewById(R.id.move_button)
        private val undoButton: View = handleView.findViewById(R.id.undo_button)
        private val undoTouchTarget: View = handleView.findViewById(R.id.undo_button_touch_target)

        /**
         * Critical damping without overshoot for taps, undo and settled moves; the fling spring
         * below is softer and bounces slightly.
         */
        private val moveAnimator = SpringForce(0f).apply {
            setDampingRatio(1f)
            setStiffness(500f)
        }

        private val flingAnimator = SpringForce(0f).apply {
            setDampingRatio(0.85f)
            setStiffness(200f)
        }

        private var undoButtonShown = false
        private var moveButtonShown = false

        var currentPosition = 0
        /**
         * Springs the view's Y property, which is the handle's top, never below 0.
         */
        protected val thumbAnimator = SpringAnimation(handleView, DynamicAnimation.Y).apply {
            setMinValue(0f)
        }

        init {
            undoTouchTarget.setOnClickListener(this)
            // Both handle views route their touches to the dialog's onTouch.
            handleView.setOnTouchListener(this@ResizeDialog)
        }

        /**
         * Undo returns the handle to minPosition unless its center is already there.
         */
        override fun onClick(view: View?) {
            handleView.also {
                if (((it.y + (it.height / 2f)).toInt()) != minPosition) {
                    applyPosition(minPosition)
                }
            }
        }

        abstract val maxPosition: Int
        abstract val minPosition: Int
        abstract fun clampPosition(y: Int): Int

        override fun onGlobalLayout() {
            currentPosition = maxPosition
            // currentPosition is a center, so half the height is subtracted to get the top.
            handleView.y = currentPosition - (handleView.height / 2f)
            // The pivot sits at two thirds of the line's width, so the line scales from that
            // point.
            lineView.pivotX = lineView.x + ((lineView.width * 2f) / 3f)
            lineView.animate()
                    .scaleX(1f)
                    .setDuration(400)
                    .setInterpolator(ViewUtils.getOvershoot())
            animateMoveButton(true)
            // The call returns null when the undo button's state does not change, so the delay
            // only applies when it animates.
            setUndoButtonVisibility()?.setStartDelay(100)
        }

        open fun onDestroy() {
            lineView.animate()
                    .scaleX(0f)
                    .setDuration(200)
                    .setInterpolator(ViewUtils.getAccelerate())
            setUndoButtonVisibility(false)?.setDuration(100)
            animateMoveButton(false)?.also {
                it.setDuration(100)
                        ?.setStartDelay(140)
                        ?.setInterpolator(ViewUtils.getAccelerate())
            }

            // Removal waits 250 ms so the 200 ms exit animations, and the delayed 100 ms move
            // animation starting at 140 ms, can finish.
            Handler().postDelayed({
                // Any exception from removing the view is reported instead of being thrown from
                // the posted callback.
                try {
                    activity.rootView.removeView(dialogView)
                } catch (e: Exception) {
                    ErrorReporter.report(e)
                }
            }, 250)
        }

        /**
         * By default the undo button shows whenever the handle is away from minPosition. The call
         * returns an animator only when the state flips, which is why callers chain it with ?.
         */
        fun setUndoButtonVisibility(reveal: Boolean = currentPosition != minPosition): ViewPropertyAnimator? {
            return if (undoButtonShown != reveal) {
                undoButtonShown = reveal

                val interpolator = if (reveal) ViewUtils.getOvershoot() else ViewUtils.getAccelerate()
                val scale = if (reveal) 1f else 0f
                // The touch target switches at once, while the button scales and spins out over
                // 200 ms.
                undoTouchTarget.visibility = if (reveal) View.VISIBLE else View.GONE
                undoButton.animate()
                        .scaleX(scale)
                        .scaleY(scale)
                        .setStartDelay(0)
                        .setDuration(200)
                        .setInterpolator(interpolator)
                        .rotation(if (reveal) 0f else -360f)
            } else null
        }

        /**
         * Scales the move button in or out.
         */
        fun animateMoveButton(reveal: Boolean): ViewPropertyAnimator? {
            // Same pattern as the undo button: it animates only on a change and returns null
            // otherwise.
            return if (moveButtonShown != reveal) {
                moveButtonShown = reveal

                val interpolator = if (reveal) ViewUtils.getOvershoot() else ViewUtils.getAccelerate()
                val scale = if (reveal) 1f else 0f
                moveButton.animate()
                        .scaleX(scale)
                        .scaleY(scale)
                        .setStartDelay(0)
                        .setDuration(200)
                        .setInterpolator(interpolator)
            } else null
        }

        fun animateThumbToPos(position: Int, initialVelocity: Float = 0f) {
            // This resets any follow spring that settle() set; zero velocity uses the no-overshoot
            // spring.
            thumbAnimator.setSpring(if (initialVelocity == 0f) moveAnimator else flingAnimator)
            thumbAnimator.setStartVelocity(initialVelocity)
            // Targets the top, not the center: a position of 600 with a 190 px handle ends at 505.
            thumbAnimator.animateToFinalPosition(position - (handleView.height / 2f))
        }

        /**
         * Snaps the thumb to the nearest valid position.
         * This position is the natural end of the thumb after
         * dragged by the user
         */
        open fun applyPosition(position: Int, velocity: Float = 0f): Int {
            // The clamp runs first, so the undo check below sees the final position.
            currentPosition = clampPosition(position)
            setUndoButtonVisibility()
            // Animates when the clamped center differs from the view's center or a fling is given:
            // released at 600 and clamped to 640, the handle springs down by 40.
            if (currentPosition != (handleView.y + (handleView.height / 2f)).toInt() || velocity != 0f) {
                animateThumbToPos(currentPosition, velocity)
            }
            return currentPosition
        }

        fun cancelAnimation() {
            thumbAnimator.cancel()
        }
    }

    inner class PaddingResizeHandle : ResizeHandle(dialogView.findViewById(R.id.resize_handle_padding)) {

        /**
         * Undo returns the handle to paddingTop; the first layout places it at paddingBottom.
         */
        override val minPosition = screenLayout.paddingTop
        override val maxPosition = screenLayout.paddingBottom

        override fun onDestroy() {
            super.onDestroy()
            // Settings are saved only when the handle ended away from its starting max position.
            if (maxPosition != currentPosition) {
                host.screenManager.openSettings()
                screenLayout.save()
            }
        }

        override fun applyPosition(position: Int, velocity: Float): Int {
            val pos = super.applyPosition(position, velocity)
            // The widget handle is moved first so it keeps its offset below the new padding
            // position.
            widgetHandle?.nudge(pos)
            screenLayout.applyPadding(pos)
            val state = host.lifecycleHelper.stateId
            when (state) {
                0 -> host.screenManager.openSettings()
                6 -> host.lifecycleHelper.showPrimaryScreen()
            }
            return pos
        }

        override fun clampPosition(y: Int): Int {
            val min = screenLayout.minPadding
            val pos = screenLayout.getPosition(y)
            // Lowers the bound by the widget's offset so the widget handle still fits, but never
            // below minPadding: 1806 - 400 gives 1406.
            val max = Math.max(maxTranslation - (widgetHandle?.pos ?: 0), screenLayout.minPadding)
            if (max < min) throw ArithmeticException("max ($max) < min ($min)")
            // With minPadding 200 and max 1406, a position of 1500 becomes 1406 and 150 becomes
            // 200.
            return Math.max(min, Math.min(pos, max))
        }
    }

    inner class WidgetResizeHandle(private val widgetItem: WidgetItem) : ResizeHandle(dialogView.findViewById(R.id.resize_handle_widget)) {

        private val widgetOffset = screenLayout.widgetOffset
        private val defaultHeight = screenLayout.toPixels(widgetItem.defaultSpan)
        private val startPosition = widgetItem.priority

        /**
         * Distance from the padding handle's center to this handle's center: the widget height
         * plus widgetOffset.
         */
        var pos = widgetItem.height + widgetOffset
            private set
        private val followAnimator = SpringForce(0f).apply {
            setDampingRatio(1f)
            setStiffness(1800f)
        }

        /**
         * Fixed at construction, so the first layout puts this handle pos below the padding
         * handle's own starting max.
         */
        override val maxPosition = paddingHandle.maxPosition + pos

        /**
         * Read live, so undo puts the widget handle a default-span height below wherever the
         * padding handle is now.
         */
        override val minPosition: Int
            get() = paddingHandle.currentPosition + widgetOffset + defaultHeight

        override fun clampPosition(y: Int): Int {
            val paddingView = paddingHandle.handleView
            val paddingY = paddingView.y + (paddingView.height / 2f)
            val pos = (y - paddingY).toInt()

            // The widget clamps its own height, and the result is turned back into an absolute Y.
            // With padding center 300, y 900 and offset 20, the widget clamps 580.
            val newPos = widgetItem.clampPosition(pos - widgetOffset)
            val newY = (paddingY + newPos + widgetOffset).toInt()
            val max = maxTranslation - 0

            if (max < 0) throw ArithmeticException("max ($max) < min (0)")
            // The result is bounded to the range 0 to maxTranslation.
            return Math.max(0, Math.min(newY, max))
        }

        override fun onDestroy() {
            super.onDestroy()

            // Persisted on the IO dispatcher only when the widget's priority changed while the
            // dialog was open.
            if (startPosition != widgetItem.priority) {
                host.launch {
                    withContext(Dispatchers.IO) {
                        widgetItem.persist()
                    }
                }
            }
        }

        /**
         * Switches the thumb to the spring used while following the padding handle
         */
        fun settle() {
            // Stiffness 1800 with critical damping lets the handle track padding drags closely
            // without overshoot.
            thumbAnimator.setSpring(followAnimator)
        }

        fun dragTo(pos: Float) {
            // The target center is the padding center plus pos, shifted by half the height to give
            // the top.
            thumbAnimator.animateToFinalPosition((this.pos + pos) - (handleView.height / 2f))
        }

        fun nudge(amount: Int) {
            // The offset is kept without clamping: with pos 400, padding 300 puts this handle's
            // center at 700.
            currentPosition = pos + amount
            if (currentPosition != (handleView.y + (handleView.height / 2f)).toInt()) {
                animateThumbToPos(amount + pos)
            }
        }

        override fun applyPosition(position: Int, velocity: Float): Int {
            val pos = super.applyPosition(position, velocity)
            val paddingView = paddingHandle.handleView
            // The offset is measured from the padding view's current center: a result of 880 with
            // padding at 300 gives pos 580.
            this.pos = pos - ((paddingView.y + (paddingView.height / 2f)).toInt())
            // The height excludes widgetOffset, matching how clampPosition subtracts it before calling
            // widgetItem.clampPosition.
            widgetItem.setHeight(this.pos - widgetOffset)

            host.screenManager.onWidgetResized()
            return pos
        }
    }
}
