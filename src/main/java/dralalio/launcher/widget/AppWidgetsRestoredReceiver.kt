package dralalio.launcher.widget

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import unnamed.Assertions

class AppWidgetsRestoredReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Only the host-restored broadcast is expected here; any other action fails the assertion
        // and nothing else is done.
        Assertions.assertEquals(AppWidgetManager.ACTION_APPWIDGET_HOST_RESTORED, intent.action)
    }
}
