package dralalio.launcher.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.os.UserManager
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.util.NotificationKey

/**
 * Lists the installed widget providers through the AppWidgetManager.
 */
open class AppComponent(protected val activity: LauncherActivity) {

    val appWidgetManager: AppWidgetManager = AppWidgetManager.getInstance(activity.context)

    /**
     * The providers of every user profile; the key is not used here.
     */
    open fun loadProviders(key: NotificationKey?): List<AppWidgetProviderInfo> {
        // The !! assumes the UserManager service is always present.
        val userManager = activity.context.getSystemService(UserManager::class.java)!!
        // One list across every profile of the user, in the order UserManager returns the
        // profiles.
        return userManager.userProfiles.flatMap { appWidgetManager.getInstalledProvidersForProfile(it) }
    }
}
