/*
 * Vertical list layout that sends any scroll distance the list cannot absorb to the scrollbar's
 * overscroll and tells the listener which way it overflowed. The field pendingScroll keeps the
 * last unabsorbed amount. While the scrollbar stays overscrolled, later scrolls whose direction
 * fits that amount set the overscroll instead of moving the list.
 */
package dralalio.launcher.scrollbar

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.core.LauncherActivity
import unnamed.TouchListener

class HomeScreenLayoutManager(activity: LauncherActivity,
        private val scrollbar: ScrollbarView,
        private val listener: TouchListener) : LinearLayoutManager(activity.context, VERTICAL, false) {
    private var pendingScroll = 0

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        // While the scrollbar is still overscrolled, the scroll goes to the overscroll instead of the list
        return if (pendingScroll != 0 && scrollbar.overscroll != 0f
                && (pendingScroll >= 0 || scrollbar.overscroll >= 0)
                && (pendingScroll <= 0 || scrollbar.overscroll < 0)) {
            scrollbar.overscroll = dy.toFloat()
            // Passing 0 makes the base class return 0, so the list reports no movement.
            super.scrollVerticallyBy(0, recycler, state)
        } else {
            val result = super.scrollVerticallyBy(dy, recycler, state)
            // Example: dy 30 with 10 pixels left gives result 10 and pendingScroll 20.
            pendingScroll = dy - result

            if (pendingScroll != 0) {
                listener.onOverscroll(pendingScroll < 0)
                scrollbar.overscroll = dy.toFloat()
            }

            result
        }
    }

    override fun supportsPredictiveItemAnimations(): Boolean {
        return false
    }
}
