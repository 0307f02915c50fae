/*
 * Handles the system broadcast sent after widget hosts are restored from a backup and passes the
 * old-to-new widget id mapping to the launcher's widget host.
 */
package dralalio.launcher.widget

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import dralalio.launcher.core.LauncherApplication

import unnamed.Assertions

class AppWidgetsRestoredReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Assertions.assertEquals(AppWidgetManager.ACTION_APPWIDGET_HOST_RESTORED, intent.action)
        // Returns without work for any other action or any other host id; a missing host extra
        // reads as 0.
        if (intent.action != AppWidgetManager.ACTION_APPWIDGET_HOST_RESTORED ||
            intent.getIntExtra(AppWidgetManager.EXTRA_HOST_ID, 0) != WidgetHost.HOST_ID) {
            return
        }
        val oldIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_OLD_IDS) ?: return
        val newIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS) ?: return
        // Ids pair up by index, so arrays of unequal length are ignored.
        if (oldIds.size == newIds.size) {
            LauncherApplication.getLauncher(context).widgetHost.remapWidgetIds(oldIds, newIds)
        }
    }
}
