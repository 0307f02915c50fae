/*
 * Adds save, feed, wallpaper-theme and purchase models on top of AppComponent. The save manager is
 * declared first because the feed manager is built with it.
 */
package dralalio.launcher.core

import dralalio.launcher.savesystem.ShortcutManager
import unnamed.FeedManager
import unnamed.PurchaseModel
import unnamed.WallpaperThemeManager

open class ExtendedAppComponent(deps: LauncherActivity.LauncherDeps) : AppComponent(deps) {

    val saveManager = ShortcutManager(this, deps.saveData)
    val syncManager = FeedManager(this, saveManager, deps.saveData)
    val themeManager: WallpaperThemeManager = WallpaperThemeManager.getInstance(this)
    val shortcutHelper = PurchaseModel(this)

}
