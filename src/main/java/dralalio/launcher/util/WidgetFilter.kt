package dralalio.launcher.util

import android.appwidget.AppWidgetProviderInfo
import android.os.Build

/**
 * Providers the widget picker leaves out: those not meant for the home screen and those that ask
 * to be hidden from pickers.
 */
object WidgetFilter {
    fun isExcluded(info: AppWidgetProviderInfo): Boolean {
        // A provider without the home-screen category bit is left out, even if it has other
        // categories.
        if (info.widgetCategory and AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN == 0) {
            return true
        }
        // widgetFeatures exists from API 28 (P); on older systems nothing is hidden for this
        // reason.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            info.widgetFeatures and AppWidgetProviderInfo.WIDGET_FEATURE_HIDE_FROM_PICKER != 0
    }
}
