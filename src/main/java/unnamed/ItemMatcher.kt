package unnamed

import android.content.Context
import android.content.Intent
import android.content.pm.LauncherApps
import dralalio.launcher.core.AppComponent
import dralalio.launcher.util.DeviceConfig

/**
 * Finds the shortcut configuration activities of an item's app, which are listed with the app's
 * shortcuts.
 */
class ItemMatcher(private val launcher: AppComponent) {

    class Match(val items: List<ItemInfo>)

    /** Null when the item's app has no configuration activity. */
    fun match(item: ItemInfo): Match? {
        val packageName = item.notificationKey.packageName
        /**
         * An item without a user is looked up in this user's profile.
         */
        val user = item.notificationKey.user ?: launcher.iconDatabase.user
        val context = launcher.context
        /**
         * From Android O on, LauncherApps lists configuration activities for any profile.
         */
        val items: List<ItemInfo> = if (DeviceConfig.hasNewShortcutApi) {
            val launcherApps = context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
            // Ids start at 1 and follow list order.
            launcherApps.getShortcutConfigActivityList(packageName, user)
                .mapIndexed { i, info -> LegacyShortcutItem.Pinnable(launcher, info, i + 1) }
        } else {
            // Before Android O only this profile's activities can be found.
            val pm = context.packageManager
            pm.queryIntentActivities(Intent(Intent.ACTION_CREATE_SHORTCUT).setPackage(packageName), 0)
                .mapIndexed { i, info ->
                    LegacyShortcutItem(
                        launcher, android.content.ComponentName(packageName, info.activityInfo.name),
                        user, info.loadLabel(pm).toString(), info.loadIcon(pm), i + 1
                    )
                }
        }
        /**
         * An empty list becomes null, so callers only need to check for a match.
         */
        return if (items.isEmpty()) null else Match(items)
    }
}
