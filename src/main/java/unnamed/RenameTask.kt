package unnamed

import android.content.Context
import android.content.pm.LauncherApps
import android.os.Process
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import dralalio.launcher.R
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.ErrorReporter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs on construction: stores the item's custom label (null restores the default one) and
 * rebinds the item from its stored row, so the lists show the new name.
 */
class RenameTask(launcher: LauncherActivity, item: ItemInfo, label: String?) {

    init {
        if (item is AppShortcut) {
            launcher.launch {
                try {
                    val slot = withContext(Dispatchers.IO) {
                        val dao = launcher.database.sessionDao
                        dao.setLabel(item.record.first, label)
                        dao.getSave(item.record.first)
                    }
                    if (slot != null) {
                        item.updateFrom(slot)
                        launcher.lifecycleHelper.itemsHolder.notifyDataSetChanged()
                    }
                } catch (e: Exception) {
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
            val user = item.appInfo.user ?: Process.myUserHandle()
            return launcherApps.getActivityList(item.appInfo.getPackageName(), user)
                .firstOrNull { it.componentName == item.appInfo.componentName }
                ?.label?.toString()
                ?: item.label
        }

        /**
         * Asks for a new name; an empty name or "restore" brings back the default label.
         */
        fun showRenameDialog(launcher: LauncherActivity, activity: HomeActivity, item: ItemInfo) {
            val input = EditText(activity).apply {
                setText(item.label)
                setSelection(text.length)
            }
            AlertDialog.Builder(activity)
                .setTitle(R.string.app_options_rename)
                .setView(input)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val text = input.text.toString().trim()
                    RenameTask(launcher, item, if (text.isEmpty()) null else text)
                }
                .setNeutralButton(R.string.app_options_restore_label) { _, _ ->
                    RenameTask(launcher, item, null)
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }
}
