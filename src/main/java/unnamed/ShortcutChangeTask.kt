package unnamed

import dralalio.launcher.core.ExtendedAppComponent
import dralalio.launcher.savesystem.SaveEntryFactory
import dralalio.launcher.savesystem.SaveSystem
import dralalio.launcher.util.ErrorReporter
import dralalio.launcher.util.FileMetadata
import dralalio.launcher.util.UniqueArrayList

/**
 * Brings the saved platform shortcuts (action 0) of the given packages and users in line with
 * what LauncherApps reports now: changed ones are rewritten, vanished ones removed and new ones
 * added unpinned. Runs on a background thread; [run] returns what to apply on the main thread.
 */
class ShortcutChangeTask(
    private val launcher: ExtendedAppComponent,
    private val store: SaveSystem,
    private val data: UniqueArrayList<FileMetadata>,
) {
    fun run(): ShortcutCallback {
        val callback = ShortcutCallback(launcher)
        val cacheDao = launcher.database.cacheDao
        val matcher = QueryMatcher(launcher)
        try {
            // Only platform shortcuts (action 0) are checked; other saved entries are never
            // touched.
            val saved = cacheDao.getEntries().filter { it.action == 0 }
            for (key in data) {
                // Keys whose user serial maps to no user are skipped.
                val user = launcher.iconDatabase.getUserHandle(key.userSerial) ?: continue
                val current = store.getLauncherItems(user).filter { it.packageName == key.packageName }
                val old = saved.filter { it.packageName == key.packageName && it.user == key.userSerial }
                for (entry in old) {
                    // Removed when the package no longer reports a shortcut with this id.
                    if (current.none { it.packageKey == entry.shortcutId }) {
                        cacheDao.removeEntry(entry.id)
                        callback.addRemoved(entry)
                    }
                }
                for (item in current) {
                    val previous = old.find { it.shortcutId == item.packageKey }
                    // The pinned flag carries over from the previous entry; new shortcuts start
                    // unpinned.
                    val pinned = previous != null && (previous.flags and SaveEntry.FLAG_PINNED) != 0
                    // When the factory makes no entry, the shortcut is skipped and any old entry
                    // stays unchanged.
                    val entry = SaveEntryFactory.create(launcher, matcher, item, pinned) ?: continue
                    if (previous != null) {
                        // Keeping the id and slot keeps the item's record and position.
                        entry.id = previous.id
                        entry.slot = previous.slot
                        cacheDao.update(entry)
                    } else {
                        cacheDao.insert(entry)
                        // The id is read back by key; if no row is found, no item is added for it.
                        entry.id = cacheDao.getIdByKey(entry.key) ?: continue
                    }
                    callback.add(SavedShortcutItem(launcher, entry))
                }
            }
        } catch (e: Exception) {
            // What was changed before the failure is still applied.
            ErrorReporter.report(e)
        }
        return callback
    }
}
