package unnamed

import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Records what the user does with items: every opened item is stored as a session row, which the
 * recent-apps list reads.
 */
class ItemActions(deps: LauncherActivity.LauncherDeps, private val component: AppComponent) {
    private val sessionDao = deps.database.sessionDao

    fun open(activity: LauncherActivity, item: ItemInfo, options: ItemOptions?) {
        val record = item.record
        // The time is taken when the item is opened, not when the insert later runs.
        val time = System.currentTimeMillis()
        // The insert runs on the IO dispatcher, so opening does not wait for the database.
        component.launch(Dispatchers.IO) {
            sessionDao.insert(SessionEntry(record.first, record.second, time))
        }
    }

    fun onReplySent(reply: String) {
        // Only the event is logged, never the reply text.
        component.analytics.logEvent("notification_reply_sent")
    }
}
