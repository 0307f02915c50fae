package unnamed

import dralalio.launcher.core.AppComponents
import dralalio.launcher.util.DeviceConfig

/**
 * The platform shortcuts of every profile before Android O; there are none before Android 7.1.
 */
object ShortcutLoader {
    /**
     * An empty profile list also gives an empty result.
     */
    fun getAll(launcher: AppComponents): List<LauncherItem> =
        if (!DeviceConfig.supportsShortcuts) emptyList()
        else launcher.iconDatabase.userProfiles.flatMap(launcher.saveSystem::getLauncherItems)
}
