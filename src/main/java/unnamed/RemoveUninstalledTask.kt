package unnamed

import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.savesystem.SaveSystem
import dralalio.launcher.util.PackageUserKey
import dralalio.launcher.util.UniqueArrayList

/**
 * Runs on construction: deletes the stored entries of apps that are no longer installed, each
 * named by package and user serial.
 */
class RemoveUninstalledTask(launcher: LauncherActivity, keys: List<PackageUserKey>) {

    init {
        // Presized to the number of keys given.
        val keySet = UniqueArrayList<PackageUserKey>(keys.size)
        keySet.addAll(keys)
        launcher.saveSystem.applyChanges(keySet, SaveSystem.Operation.REMOVE_DELETE)
    }
}
