package unnamed

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.ImageView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherActivity
import kotlin.math.abs
import kotlin.math.min

/**
 * A list row spanning spanX by spanY cells whose height follows its state, kept in the flags.
 * Swiping the row sideways past a third of its width moves it to STATE_SWIPED with height 0 and
 * then back to state 0 with its former height, so onStateChanged sees it leave STATE_SWIPED.
 */
abstract class ExpandableItemBase(
    activity: LauncherActivity,
    viewType: Int,
    val spanX: Int,
    val spanY: Int,
    key: Long
) : ItemOptions(activity, viewType, key) {

    var spanFlags = 0

    /**
     * Adapter position of the tile this row was last bound to.
     */
    var position = -1
        private set

    val expander = Expander()

    val clickHandler = ClickHandler()

    @SuppressLint("ClickableViewAccessibility")
    override fun bindTile(tile: WidgetTileBase.Tile) {
        super.bindTile(tile)
        // The position at bind time; it can be out of date once rows move.
        position = tile.adapterPosition
        // The recycled view takes the height this row last set.
        expander.attach(tile.itemView)
        // A new listener on every bind starts each row with no swipe in progress.
        tile.itemView.setOnTouchListener(SwipeListener())
    }

    /**
     * The state has moved away from oldState; height is the one the new state asks for.
     */
    open fun onStateChanged(height: Int, oldState: Int) {
        expander.setHeight(height)
    }

    private fun changeState(newState: Int, height: Int) {
        // Read before setFlags so onStateChanged receives the state being left.
        val oldState = getFlags()
        setFlags(newState)
        onStateChanged(height, oldState)
    }

    /**
     * Sets the height of the view the row is bound to, and brings a swiped view back in place.
     */
    class Expander {
        private var view: View? = null
        /**
         * WRAP_CONTENT until a state asks for another height.
         */
        private var height = ViewGroup.LayoutParams.WRAP_CONTENT

        fun attach(view: View) {
            // A recycled view may still be attached to the row it showed before.
            (view.getTag(R.id.tile_expander) as? Expander)?.view = null
            view.setTag(R.id.tile_expander, this)
            this.view = view
            setHeight(height)
        }

        fun setHeight(height: Int) {
            this.height = height
            val view = view ?: return
            // Undoes the swipe offset and fade, so a swiped-away view appears again when its
            // height comes back.
            view.translationX = 0f
            view.alpha = 1f
            // A view without layout params keeps its remembered height, which is applied on the
            // next attach.
            val params = view.layoutParams ?: return
            params.height = height
            view.layoutParams = params
        }
    }

    class ClickHandler {
        val handler = PictureHandler()
    }

    /**
     * Shows a tile's picture whole, or cropped back to its preview height.
     */
    class PictureHandler {
        fun onPictureClick(position: Int, picture: ImageView) {
            // Bounds follow the picture's aspect ratio, so the limit on height also shrinks the
            // view.
            picture.adjustViewBounds = true
            // Toggles: an unlimited picture is cut to the preview height, and a limited one is
            // made unlimited.
            picture.maxHeight = if (picture.maxHeight == Int.MAX_VALUE) {
                picture.resources.getDimensionPixelSize(R.dimen.notification_picture_preview_height)
            } else {
                Int.MAX_VALUE
            }
        }
    }

    private inner class SwipeListener : View.OnTouchListener {
        private var downX = 0f
        private var swiping = false

        override fun onTouch(view: View, event: MotionEvent): Boolean {
            // Measured against the ACTION_DOWN that started the current gesture.
            val dx = event.rawX - downX
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.rawX
                    swiping = false
                }
                MotionEvent.ACTION_MOVE -> {
                    // Moves within the touch slop stay taps and presses.
                    if (!swiping && abs(dx) > ViewConfiguration.get(view.context).scaledTouchSlop) {
                        // From here on the gesture is a swipe: no scrolling, no press.
                        swiping = true
                        view.parent?.requestDisallowInterceptTouchEvent(true)
                        view.isPressed = false
                        view.cancelLongPress()
                    }
                    if (swiping) {
                        view.translationX = dx
                        // Fades in proportion to distance: at half the width alpha is 0.5, and at
                        // the full width or beyond it is 0.
                        view.alpha = 1f - min(1f, abs(dx) / view.width)
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Returning false leaves a gesture that never swiped to normal click handling.
                    if (!swiping) return false
                    swiping = false
                    // Only a release past a third of the width dismisses, for example beyond 300
                    // px on a 900 px row; a cancel always springs back.
                    if (event.actionMasked == MotionEvent.ACTION_UP && abs(dx) > view.width / 3f) {
                        // Taken before the animation so the restored state gets the row's real
                        // height.
                        val height = view.height
                        view.animate().translationX(if (dx > 0) view.width.toFloat() else -view.width.toFloat())
                            .alpha(0f)
                            .withEndAction {
                                // Runs after the slide ends, once the view is fully off screen.
                                changeState(STATE_SWIPED, 0)
                                changeState(0, height)
                            }
                    } else {
                        view.animate().translationX(0f).alpha(1f)
                    }
                    return true
                }
            }
            // While swiping the events are consumed, so the view keeps receiving the rest of the
            // gesture.
            return swiping
        }
    }

    companion object {
        const val STATE_SWIPED = 16
    }
}
