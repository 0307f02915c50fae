package unnamed

import android.content.Context
import android.content.pm.LauncherApps
import android.os.Process
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.util.ErrorReporter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs on construction: stores the app's new label in its row (null restores the label the app
 * declares) and rebinds the item from that row, so the lists show the new name.
 */
class RenameTask(launcher: LauncherActivity, item: ItemInfo, label: String?) {

    init {
        // Only app shortcuts have a stored row to rename; other items are left alone.
        if (item is AppShortcut) {
            launcher.launch {
                try {
                    // Database and package lookups run on IO; the item and list are updated back
                    // on the launcher's context.
                    val slot = withContext(Dispatchers.IO) {
                        val dao = launcher.database.sessionDao
                        // With no matching row the result is null and nothing is updated.
                        dao.getSaves().firstOrNull { it.index == item.record.first }?.let { old ->
                            val newLabel = label ?: getDefaultLabel(launcher, item)
                            // The title is the normalized search form, e.g. "Café" becomes "CAFE";
                            // the label keeps the text as given.
                            SaveSlot(old.index, QueryMatcher(launcher).normalize(newLabel), newLabel, old.startTime, old.count, old.limit,
                                old.address, old.summary, old.priority, old.flags, old.endTime).apply {
                                // Fields outside the constructor are copied too, so only the names
                                // change.
                                versionCode = old.versionCode
                                lastUpdate = old.lastUpdate
                                lastSeen = old.lastSeen
                                iconBytes = old.iconBytes
                                color = old.color
                            }.also { dao.putSave(it) }
                        }
                    }
                    if (slot != null) {
                        item.updateFrom(slot)
                        launcher.lifecycleHelper.itemsHolder.notifyDataSetChanged()
                    }
                } catch (e: Exception) {
                    // Any failure is reported instead of being thrown out of the coroutine.
                    ErrorReporter.report(e)
                }
            }
        }
    }

    companion object {

        /**
         * The label the app itself declares; blocking, so callers run it off the main thread.
         * Items that are not apps keep their current label.
         */
        fun getDefaultLabel(launcher: LauncherActivity, item: ItemInfo): String {
            if (item !is AppShortcut) return item.label
            val launcherApps = launcher.context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
            // An item without a user belongs to this process's own profile.
            val user = item.appInfo.user ?: Process.myUserHandle()
            return launcherApps.getActivityList(item.appInfo.packageName, user)
                .firstOrNull { it.componentName == item.appInfo.componentName }
                ?.label?.toString()
                ?: item.label
        }
    }
}
