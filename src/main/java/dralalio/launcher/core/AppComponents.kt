/*
 * Container that builds the launcher's shared components from the launcher dependencies, handing
 * each one the container itself.
 */
package dralalio.launcher.core

import dralalio.launcher.imported.ClockWidget
import dralalio.launcher.savesystem.SaveSystem
import unnamed.TaskRunner

open class AppComponents(deps: LauncherActivity.LauncherDeps) : ExtendedAppComponent(deps) {

    val clock: ClockWidget = ClockWidget(this)
    val saveSystem: SaveSystem = SaveSystem(this)
    /**
     * Properties initialize in declaration order, so saveSystem must stay above the components
     * that take it.
     */
    val recentApps: RecentAppsHelper = RecentAppsHelper(this, saveSystem)
    val tasks: TaskRunner = TaskRunner(this, saveSystem)
}
