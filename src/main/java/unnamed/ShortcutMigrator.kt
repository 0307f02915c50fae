package unnamed

import dralalio.launcher.core.ExtendedAppComponent
import dralalio.launcher.savesystem.SaveSystem
import dralalio.launcher.util.ErrorReporter
import dralalio.launcher.util.FileMetadata
import dralalio.launcher.util.UniqueArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs once the platform shortcuts were imported before: the saved ones of every package that has
 * shortcuts, saved or current, are brought up to date. If that fails the import is started over.
 */
class ShortcutMigrator(launcher: ExtendedAppComponent, runner: TaskRunner, store: SaveSystem) {
    init {
        launcher.launch {
            val callback = try {
                withContext(Dispatchers.IO) {
                    val data = UniqueArrayList<FileMetadata>()
                    launcher.database.cacheDao.getEntries().filter { it.action == 0 }
                        .forEach { data.add(FileMetadata(it.packageName, it.user)) }
                    for (user in launcher.iconDatabase.userProfiles) {
                        val serial = launcher.iconDatabase.serialNumberFor(user)
                        store.getLauncherItems(user).forEach { data.add(FileMetadata(it.packageName, serial)) }
                    }
                    ShortcutChangeTask(launcher, store, data).run()
                }
            } catch (e: Exception) {
                ErrorReporter.report(e)
                runner.resetInitialized()
                return@launch
            }
            callback.dispatch()
        }
    }
}
