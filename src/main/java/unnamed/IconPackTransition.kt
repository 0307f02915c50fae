/*
 * A screen item that opens a DetailsDialog for one item, anchored at a point on screen. Building
 * it stops any scroll in progress and records the launcher's stateId. The companion shows it
 * either at a given point or at the centre of a view, and launchFromView does nothing for items
 * whose containerId is 4.
 */
package unnamed

import android.graphics.Point
import android.view.View
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.ui.HomeActivity

class IconPackTransition(
    launcher: LauncherActivity,
    val itemInfo: ItemInfo,
    val anchor: Point
) : ScreenItem(launcher) {

    /**
     * Read once at construction, so later state changes do not alter it.
     */
    val pageIndex = launcher.lifecycleHelper.stateId

    /* Member functions */

    override fun createItem(activity: HomeActivity): DetailsDialog {
        return DetailsDialog(core, activity, this)
    }

    /* Init */

    init {
        launcher.scrollbarController.stopScroll()
    }

    /* Companion object */

    companion object {
        fun launch(launcher: LauncherActivity, item: ItemInfo, anchor: Point) {
            val transition = IconPackTransition(launcher, item, anchor)
            launcher.screenManager.show(transition)
        }

        fun launchFromView(launcher: LauncherActivity, view: View, item: ItemInfo) {
            if (item.containerId == 4) return

            // Anchor the transition at the centre of the view on screen
            val location = intArrayOf(0, 0)
            view.getLocationOnScreen(location)
            // A view at (100, 300) that is 50 by 81 px gives an anchor of (125, 340), because 40.5
            // truncates to 40.
            location[0] += (view.width / 2f).toInt()
            location[1] += (view.height / 2f).toInt()
            val point = Point(location[0],location[1])
            val transition = IconPackTransition(launcher, item, point)
            launcher.screenManager.show(transition)
        }
    }
}
