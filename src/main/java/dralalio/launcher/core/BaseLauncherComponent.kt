package dralalio.launcher.core

/**
 * The launcher's component graph below the screen-level controllers that [LauncherActivity] adds.
 */
open class BaseLauncherComponent(deps: LauncherActivity.LauncherDeps) : AppComponents(deps)
