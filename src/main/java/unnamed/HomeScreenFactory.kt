/*
 * A screen item that is always selectable and, for a given HomeActivity, builds a HomeScreen from
 * the inherited core, that activity and itself.
 */
package unnamed

import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.ui.HomeActivity

class HomeScreenFactory(launcherActivity: LauncherActivity) : ScreenItem(launcherActivity) {

    override val isSelectable: Boolean
        get() = true

    override fun createItem(activity: HomeActivity): HomeScreen {
        return HomeScreen(core, activity, this)
    }
}
