package dralalio.launcher.icon

import android.graphics.drawable.Drawable
import android.widget.Toast
import dralalio.launcher.R
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.ui.HomeActivity
import unnamed.AppShortcut
import unnamed.ItemInfo
import unnamed.ReloadTask
import unnamed.SelectCustomIconScreen

/**
 * Holds the chosen icon pack, which all app icons are taken from, and the icons picked for single
 * items.
 */
class IconPackManager(private val launcher: LauncherActivity) {

    /**
     * Must stay above iconPack, whose initializer reads it.
     */
    private val preferences = launcher.preferences

    /** The chosen icon pack; null while the apps' own icons are used. */
    var iconPack: IconPack? = loadIconPack()
        private set

    init {
        // The cache starts with the same pack the manager holds.
        launcher.iconCache.iconPack = iconPack
    }

    /** The installed icon packs the user can choose from. */
    fun getInstalledIconPacks(): List<IconPack> = IconPack.getInstalled(launcher.context)

    /** Chooses [pack] for all items (null: the apps' own icons) and reloads the icons. */
    fun setIconPack(pack: IconPack?) {
        // A null value removes the key. apply() updates the in-memory values at once, so
        // reloadIconPack reads the new choice.
        preferences.edit()
            .putString(KEY_PACKAGE, pack?.packageName)
            .putString(KEY_LABEL, pack?.label?.toString())
            .apply()
        reloadIconPack()
    }

    /** Reads the chosen pack again and reloads every app icon from it. */
    fun reloadIconPack() {
        iconPack = loadIconPack()
        launcher.iconCache.iconPack = iconPack
        ReloadTask(launcher, ReloadTask.Type.APP_ICONS)
    }

    /**
     * Shows [drawable] as the item's icon; an app keeps it as its icon from now on, so the stored
     * apps are loaded again with it.
     */
    fun saveIcon(item: ItemInfo, drawable: Drawable) {
        item.setIcon(drawable)
        if (item is AppShortcut) {
            val key = item.appInfo
            // An item without its own user is saved under the icon database's user.
            launcher.iconCache.saveCustomIcon(key.componentName, key.user ?: launcher.iconDatabase.user, drawable)
            ReloadTask(launcher, ReloadTask.Type.APP_ICONS)
        }
    }

    /** Opens the screen that edits the item's icon from the chosen (or else the first) icon pack. */
    fun showCustomIconScreen(launcher: LauncherActivity, activity: HomeActivity, item: ItemInfo) {
        // With no pack chosen, the first installed pack by label is offered.
        val pack = iconPack ?: getInstalledIconPacks().firstOrNull()
        if (pack == null) {
            Toast.makeText(activity, R.string.icon_pack_none_installed, Toast.LENGTH_LONG).show()
            return
        }
        launcher.lifecycleHelper.showScreen(SelectCustomIconScreen(launcher, pack, item), false)
    }

    private fun loadIconPack(): IconPack? {
        val packageName = preferences.getString(KEY_PACKAGE, null) ?: return null
        // A missing label falls back to the package name.
        val label = preferences.getString(KEY_LABEL, null) ?: packageName
        return try {
            // Only checks that the pack is installed; it throws when it is not.
            launcher.context.packageManager.getApplicationInfo(packageName, 0)
            IconPack(launcher.context, packageName, label)
        } catch (e: Exception) {
            // The chosen pack was uninstalled: the apps' own icons are used.
            null
        }
    }

    companion object {
        const val KEY_PACKAGE = "dralalio.launcher.key.ICON_PACK_PACKAGE"
        const val KEY_LABEL = "dralalio.launcher.key.ICON_PACK_LABEL"
    }
}
