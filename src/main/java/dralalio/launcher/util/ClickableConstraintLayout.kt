/*
 * Layout that reports a tap to its Callback0 listener when a touch is released without moving
 * beyond the system touch slop from its down point. onTouchEvent keeps the down position and a
 * pending flag across the gesture. A down sets the flag, and a move past the slop or a cancel
 * clears it. An up fires the listener if the flag is still set.
 */
package dralalio.launcher.util

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.constraintlayout.widget.ConstraintLayout
import unnamed.Callback0
import kotlin.math.abs

class ClickableConstraintLayout : ConstraintLayout {
	constructor(context: Context): super(context)
	constructor(context: Context, attrs: AttributeSet?): super(context, attrs)
	constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr)

	private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()
	var clickListener: Callback0<Unit>? = null

	private var downX: Float = 0f
	private var downY: Float = 0f
	private var clickPending = false

	private fun isWithinTouchSlop(
		x1: Float,
		x2: Float,
		y1: Float,
		y2: Float,
		touchSlop: Float
	): Boolean =
		abs(x1 - x2) <= touchSlop && abs(y1 - y2) <= touchSlop

	override fun onTouchEvent(event: MotionEvent?): Boolean {
		event?.apply {
			when (action) {
				MotionEvent.ACTION_DOWN -> {
					downX = x
					downY = y
					clickPending = true
				}
				MotionEvent.ACTION_UP -> {
					if (clickPending) {
						clickListener?.invoke()
					}
					clickPending = false
					return true
				}
				MotionEvent.ACTION_MOVE -> {
					// Each axis is tested on its own: with a slop of 24, a move of (10, 30) from
					// the down point cancels the tap.
					if (clickPending && !isWithinTouchSlop(
								x, downX,
								y, downY,
								touchSlop
						)) {
						clickPending = false
					}
				}
				MotionEvent.ACTION_CANCEL -> {
					clickPending = false
				}
				else -> {}
			}
		}
		return super.onTouchEvent(event)
	}
}
