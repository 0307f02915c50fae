/*
 * Watches system wallpaper colors through WallpaperManager and has the base theme manager recheck
 * them. When the wallpaper changes, it registers itself and checks once without forcing. Later
 * system color changes force a check, and disposal unregisters the listener.
 */
package unnamed

import android.app.WallpaperColors
import android.app.WallpaperManager
import dralalio.launcher.core.AppComponent

class WallpaperColorsWatcher(appComponent: AppComponent) : WallpaperThemeManager(appComponent), WallpaperManager.OnColorsChangedListener {
    override fun onWallpaperChanged() {
        // Start listening for changes
        WallpaperHelper.addColorsListener(wallpaperManager, this)

        // Manually check first time
        checkWallpaperUpdate(force = false)
    }

    override fun onDispose() {
        wallpaperManager.removeOnColorsChangedListener(this)
    }

    override fun onColorsChanged(colors: WallpaperColors?, which: Int) {
        // Interested only in system wallpaper changes
        if (which and WallpaperManager.FLAG_SYSTEM != 0) {
            checkWallpaperUpdate(force = true)
        }
    }
}
