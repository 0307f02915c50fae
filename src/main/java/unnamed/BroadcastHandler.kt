/*
 * Listens for system broadcasts for the launcher's app components and routes each action to the
 * matching component. Locale changes rebuild shortcut labels, wallpaper and artwork changes
 * recheck the theme, and managed-profile changes refresh icons, recent apps or profile state.
 * Legacy install-shortcut intents create shortcuts. init must run first: it stores the host
 * context and registers a single receiver, which unregisterReceiver or dispose removes again.
 */
package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.UserHandle
import dralalio.launcher.core.AppComponents
import dralalio.launcher.core.Disposable
import dralalio.launcher.util.DeviceConfig
import dralalio.launcher.util.SystemStateTracker

class BroadcastHandler(private val host: AppComponents, glanceController: GlanceController) : Disposable {
    /**
     * Set in init before registerReceiver runs, which reads it.
     */
    private lateinit var context: Context
    /**
     * Null whenever no receiver is registered, so calling unregisterReceiver twice, or before
     * init, does nothing.
     */
    private var receiver: BroadcastReceiver? = null

    private fun registerReceiver() {
        val rec = ActionReceiver()
        receiver = rec

        val intentFilter = IntentFilter().apply {
            addAction(Intent.ACTION_LOCALE_CHANGED)
            // Wallpaper and artwork actions are added only on devices without the wallpaper API;
            // the check in handleBroadcast relies on this.
            if (!DeviceConfig.hasWallpaperApi) {
                addAction(Intent.ACTION_WALLPAPER_CHANGED)
                addAction(MUZEI_ACTION_ARTWORK_CHANGED)
            }
            addAction(Intent.ACTION_MANAGED_PROFILE_ADDED)
            addAction(Intent.ACTION_MANAGED_PROFILE_REMOVED)
            // Available, unavailable and unlocked actions are added only where managed profiles
            // are supported, while added and removed are always registered.
            if (DeviceConfig.hasManagedProfiles) {
                addAction(Intent.ACTION_MANAGED_PROFILE_AVAILABLE)
                addAction(Intent.ACTION_MANAGED_PROFILE_UNAVAILABLE)
                addAction(Intent.ACTION_MANAGED_PROFILE_UNLOCKED)
            }
        }

        context.registerReceiver(rec, intentFilter)
        if (!DeviceConfig.hasShortcutInstallApi) {
            // Registered with a permission, so this filter delivers only broadcasts from senders
            // that hold the install-shortcut permission.
            context.registerReceiver(rec, IntentFilter(ACTION_INSTALL_SHORTCUT), PERMISSION_INSTALL_SHORTCUT, null)
        }
    }

    fun handleBroadcast(context: Context, intent: Intent) {
        // A broadcast with no action is ignored.
        val action = intent.action ?: return
        when (action) {
            Intent.ACTION_WALLPAPER_CHANGED, MUZEI_ACTION_ARTWORK_CHANGED -> {
                // Throws IllegalStateException if one of these actions arrives while the wallpaper
                // API is available.
                check(!DeviceConfig.hasWallpaperApi)
                host.themeManager.checkWallpaperUpdate(true)
            }
            Intent.ACTION_LOCALE_CHANGED -> {
                val tracker = SystemStateTracker(host)
                // Labels are rebuilt only when the tracked system state differs from the saved
                // one. The state is saved afterwards, so a repeated locale broadcast with no real
                // change does nothing.
                if (tracker.hasSystemStateChanged()) {
                    ShortcutLabelUpdater(host, ShortcutLabelUpdater.UpdateType.ALL_LABELS)
                    tracker.saveSystemState()
                }
            }
            Intent.ACTION_MANAGED_PROFILE_REMOVED, Intent.ACTION_MANAGED_PROFILE_ADDED -> {
                host.iconDatabase.refresh()
                host.recentApps.checkAppsChanged()
            }
            Intent.ACTION_MANAGED_PROFILE_AVAILABLE, Intent.ACTION_MANAGED_PROFILE_UNAVAILABLE, Intent.ACTION_MANAGED_PROFILE_UNLOCKED -> {
                // A broadcast without an EXTRA_USER handle is dropped.
                val user = intent.getParcelableExtra<UserHandle>(Intent.EXTRA_USER) ?: return
                if (action == Intent.ACTION_MANAGED_PROFILE_AVAILABLE || action == Intent.ACTION_MANAGED_PROFILE_UNAVAILABLE) {
                    ManagedProfileHandler(host, user)
                }
            }
            ACTION_INSTALL_SHORTCUT -> {
                host.tasks.createLegacyShortcut(intent)
            }
        }
    }

    fun unregisterReceiver() {
        receiver?.let {
            context.unregisterReceiver(it)
            receiver = null
        }
    }

    override fun dispose() {
        unregisterReceiver()
    }

    fun init() {
        host.addListener(this)
        context = host.context
        // Unregistering first keeps a repeated init from leaving two receivers registered.
        unregisterReceiver()
        registerReceiver()
    }

    /**
     * An inner class, so every delivered broadcast is forwarded to this handler's handleBroadcast.
     */
    inner class ActionReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            handleBroadcast(context, intent)
        }
    }

    private companion object {
        const val MUZEI_ACTION_ARTWORK_CHANGED = "com.google.android.apps.muzei.ACTION_ARTWORK_CHANGED"
        const val ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT"
        const val PERMISSION_INSTALL_SHORTCUT = "com.android.launcher.permission.INSTALL_SHORTCUT"
    }
}
