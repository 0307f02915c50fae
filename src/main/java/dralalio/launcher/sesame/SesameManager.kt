/*
 * Connects the launcher to the Sesame app through SesameFrontend. At construction, outside demo
 * mode, it loads the saved on/off preference and, if the Sesame package is installed, starts init
 * with itself as callback; onConnect then shows the integration dialog. Most queries are gated by
 * isActive, which needs both the in-memory flag and a live connection, and return recent
 * shortcuts, search results or config intents. setIntegrationEnabled may ask Sesame for permission
 * and deliver the answer later to a preference toggle.
 */
package dralalio.launcher.sesame

import android.content.ComponentName
import android.content.Intent
import android.widget.Toast

import dralalio.launcher.R
import dralalio.launcher.core.ExtendedAppComponent
import dralalio.launcher.savesystem.SaveSystem
import dralalio.launcher.util.DemoMode
import dralalio.launcher.util.DeviceConfig
import dralalio.launcher.util.ErrorReporter
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.NotificationKey

import de.Maxr1998.modernpreferences.preferences.TwoStatePreference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import ninja.sesame.lib.bridge.v1.IntegrationOnComplete
import ninja.sesame.lib.bridge.v1.SearchResults
import ninja.sesame.lib.bridge.v1.SesameFrontend
import ninja.sesame.lib.bridge.v1.SesameInitOnComplete
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.SuggestOnComplete

import unnamed.LauncherItem
import unnamed.ShortcutInfoItem
import unnamed.toActionIds

/**
 * Handles loading shortcuts from Sesame.
 */
class SesameManager(
        private val host: ExtendedAppComponent
): SesameInitOnComplete {

    /**
     * Held only in memory: it is set from the preference at construction and by
     * setIntegrationEnabled, and nothing here writes it back to preferences.
     */
    private var enabled: Boolean = false

    /**
     * Sesame is not initialised in demo mode; there the manager stays disabled and never
     * connects, so isActive() is always false.
     */
    init {
        if (!DemoMode.isDemoMode()) {
            setEnabled(host.preferences.getBoolean("dralalio.launcher.key.SESAME_ENABLED", false))
            if (LauncherUtil.isPackageInstalled(host.context, "ninja.sesame.app.edge")) {
                SesameFrontend.init(host.context, this)
            }
        }
    }

    /**
     * The connection is checked before posting and again on the main dispatcher, since it can drop
     * between scheduling and running.
     */
    private fun showUpdateDialog() {
        if (!isConnected) return
        host.launch(Dispatchers.Main) {
            if (!isConnected) return@launch
            SesameFrontend.setIntegrationDialog(
                    host.context,
                    R.layout.dialog_sesame_confirmation,
                    unnamed.WallpaperThemeManager.isDarkMode(host.context),
                    R.id.button_negative,
                    R.id.button_positive
            )
        }
    }

    private val isConnected get() = SesameFrontend.isConnected()

    override fun onConnect() {
        showUpdateDialog()
    }

    override fun onDisconnect() {

    }

    private fun setEnabled(enable: Boolean) {
        if (enable != enabled) {
            enabled = enable
        }
    }

    fun isActive(): Boolean {
        return enabled && isConnected
    }

    /** Whether the user has the integration on; true only after Sesame granted it. */
    val isEnabled: Boolean
        get() = enabled

    /**
     * Gives at most 4 recent apps followed by at most 4 recent app shortcuts, so up to 8 entries,
     * or an empty list when inactive.
     */
    fun getRecentShortcuts(): List<SesameShortcut> {
        return if (!isActive()) emptyList()
        else SesameFrontend.getRecentApps(4) +
                SesameFrontend.getRecentAppShortcuts(null, true, 4)
    }

    /**
     * Unlike getRecentShortcuts, this method and getAppShortcuts query the frontend without
     * checking isActive.
     */
    fun getComponentShortcuts(name: ComponentName): List<SesameShortcut> {
        return SesameFrontend.getRecentComponentShortcuts(name, true, 8)
    }

    fun getAppShortcuts(): List<SesameShortcut> {
        return SesameFrontend.getRecentAppShortcuts(null, true, 512)
    }

    /**
     * Null unless the integration is active and the icon database allows the notification's user.
     */
    fun getConfigIntent(key: NotificationKey): Intent? {
        return if (isActive() && host.iconDatabase.isUserAllowed(key.user)) {
            SesameFrontend.createAppConfigIntent(key.packageName)
        } else null
    }

    /**
     * Turns the Sesame integration on or off.
     * If Sesame has not granted the integration yet, the user is asked first and the
     * result is delivered later through [listener].
     * @return whether the new state was applied right away
     */
    fun setIntegrationEnabled(enable: Boolean, listener: TwoStatePreference?): Boolean {
        if (!LauncherUtil.isPackageInstalled(host.context, "ninja.sesame.app.edge")) {
            Toast.makeText(
                    host.context,
                    "Sesame not installed",
                    Toast.LENGTH_SHORT
            ).show()
            // Returns the negation of the request, so enabling yields false, and the enabled flag
            // is left unchanged.
            return !enable
        }
        if (enable) {
            if (!SesameFrontend.getIntegrationState(host.context)) {
                // Wait for Sesame to be initialized by the user, then call the listener
                SesameFrontend.setIntegrationState(
                        host.context, enable, SesameIntegrationCallback(listener)
                )
                // False tells the caller not to flip the preference yet; SesameIntegrationCallback
                // later sets the toggle to Sesame's answer.
                return false
            }
            setEnabled(true)
        } else {
            setEnabled(false)
        }
        return true
    }

    fun launchIntent(intent: Intent) {
        val context = host.context
        SesameFrontend.addPackageAuth(context, intent)
        context.startActivity(intent)
    }

    fun runShortcut(shortcut: SesameShortcut) {
        // The shortcut's actions are turned into ids first; a false result from runAction is
        // reported as a failure rather than thrown.
        if (!SesameFrontend.runAction(host.context, shortcut.actions.toActionIds())) {
            ErrorReporter.reportActionFailure(host.context)
        }
    }

    fun search(query: String, complete: SuggestOnComplete): SearchResults? {
        // Null when inactive, so callers must handle a missing result as well as an empty one.
        return if (!isActive()) null else {
            SesameFrontend.search(query, 0, 8, false, complete, 4)
        }
    }

    fun createShortcutItem(saveSystem: SaveSystem, shortcut: SesameShortcut): LauncherItem? {
        // Null when the device lacks shortcut support or Sesame returns no ShortcutInfo for this
        // shortcut; otherwise the info is wrapped in a ShortcutInfoItem.
        return if (!DeviceConfig.supportsShortcuts) null else {
            SesameFrontend.getShortcutInfo(host.context, shortcut)?.let {
                ShortcutInfoItem(host, saveSystem, it)
            }
        }
    }

    /**
     * Keeps the preference only to push Sesame's final decision into its checked state; with a
     * null listener the result is dropped.
     */
    private class SesameIntegrationCallback(
            private val listener: TwoStatePreference?
    ) : IntegrationOnComplete {

        override fun onComplete(enabled: Boolean) {
            listener?.checked = enabled
        }
    }
}
