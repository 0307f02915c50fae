/*
 * Lists installed app widget providers, narrowed to one package and user when a NotificationKey is
 * given.
 */
package dralalio.launcher.widget

import android.appwidget.AppWidgetProviderInfo

import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.util.NotificationKey

class WidgetProviderLoader(activity: LauncherActivity) : AppComponent(activity) {
    override fun loadProviders(key: NotificationKey?): List<AppWidgetProviderInfo> {
        // A null key falls back to the superclass loading.
        return if (key == null) {
            super.loadProviders(null)
        } else {
            appWidgetManager.getInstalledProvidersForPackage(key.packageName, key.user)
        }
    }
}
