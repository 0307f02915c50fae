package unnamed

import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.ui.HomeActivity

/**
 * The home screen as a screen item: showing it brings back the home list.
 */
class HomeScreen(launcher: LauncherActivity, activity: HomeActivity, factory: HomeScreenFactory) :
    BaseDialog<HomeScreenFactory>(launcher, activity, factory) {

    override fun refresh() {
        // Refreshing this item brings back the home list instead of redrawing a dialog.
        host.lifecycleHelper.showPrimaryScreen()
    }
}
