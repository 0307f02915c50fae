/*
 * Base for screen entries built on a launcher core: subclasses build an optional dialog and may
 * override selectable (default false) and enabled (default true).
 */
package unnamed

import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.ui.HomeActivity

abstract class ScreenItem(protected val core: LauncherActivity) {

    abstract fun createItem(activity: HomeActivity): BaseDialog<out ScreenItem>?

    open val isSelectable: Boolean
        get() = false
    open val isEnabled: Boolean
        get() = true
}
