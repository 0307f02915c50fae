/*
 * Invisible touch target that runs a callback only for taps whose pointer never strays beyond the
 * system touch slop from where it went down. The touch handler records the down point and clears
 * the tap flag on a large move. It then hands every event to View, whose click detection on
 * release calls the installed click listener. That listener checks the flag before invoking the
 * callback.
 */
package dralalio.launcher.util

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import unnamed.Callback0
import kotlin.math.abs

class DismissView @JvmOverloads constructor(
	context: Context,
	attrs: AttributeSet? = null,
	defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
	private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()
	var clickWithoutMovementListener: Callback0<Unit>? = null
		set(value) {
			field = value
			if (value != null) {
				setOnClickListener(ForwardingClickListener(value, this))
			} else {
				setOnClickListener(null)
			}
		}

	private var downX: Float = 0f
	private var downY: Float = 0f
	private var tapCandidate = false

	init {
		setWillNotDraw(true)

		// Registering a listener makes the view clickable, so the base handler claims the down and
		// receives the rest of the gesture.
		setOnClickListener(object : OnClickListener {
			override fun onClick(view: View) {
				if (tapCandidate) {
					clickWithoutMovementListener?.invoke()
				}
			}
		})
	}

	@SuppressLint("ClickableViewAccessibility")
	override fun onTouchEvent(event: MotionEvent?): Boolean {
		event?.apply {
			when (action) {
				MotionEvent.ACTION_DOWN -> {
					downX = x
					downY = y
					tapCandidate = true
				}
				MotionEvent.ACTION_MOVE -> {
					if (tapCandidate
						&& (abs(x - downX) > touchSlop
						|| abs(y - downY) > touchSlop)) {
						tapCandidate = false
					}
				}
				else -> {}
			}
		}
		// The flag is updated before this call, so a click raised on release sees the final
		// movement state.
		return super.onTouchEvent(event)
	}

	private class ForwardingClickListener(
		private val listener: Callback0<Unit>,
		private val dismissView: DismissView
	) : OnClickListener {
		override fun onClick(view: View) {
			if (dismissView.tapCandidate) {
				listener.invoke()
			}
		}
	}
}
