package unnamed

import android.view.GestureDetector
import android.view.MotionEvent
import dralalio.launcher.ui.HomeActivity

/**
 * Feeds the large FAB's touches to a gesture detector, so flings and long presses on it are seen;
 * while disabled, touches pass through untouched.
 */
class FabTouchListener(activity: HomeActivity, listener: GestureDetector.OnGestureListener) {
    /**
     * Gestures are recognized only while enabled is true.
     */
    private val detector = GestureDetector(activity, listener)

    var enabled = false

    /** False leaves the event to the FAB itself, so its click still works. */
    fun onTouchEvent(event: MotionEvent): Boolean {
        // The detector's result is ignored, so the FAB also gets every event, even one that forms
        // a recognized gesture.
        if (enabled) detector.onTouchEvent(event)
        return false
    }
}
