package unnamed

import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.ui.HomeActivity

/**
 * Model of the resize overlay: the home top padding and the height of the home widget.
 */
class ResizeWidget(launcher: LauncherActivity) : ScreenItem(launcher) {

    /**
     * Each call builds a new dialog bound to this model and the given home activity.
     */
    override fun createItem(activity: HomeActivity): ResizeDialog {
        return ResizeDialog(core, activity, this)
    }
}
