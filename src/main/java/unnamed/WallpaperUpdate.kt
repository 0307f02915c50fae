package unnamed

import android.app.WallpaperColors
import android.app.WallpaperManager
import android.content.Context
import android.os.Build
import androidx.core.graphics.ColorUtils

/**
 * One check of the system wallpaper, run off the main thread: its id, colours and whether it
 * suits dark text and a dark background.
 */
class WallpaperUpdate(private val manager: WallpaperThemeManager,
                      private val context: Context,
                      private val force: Boolean,
                      private val lastId: Int) {

    class Result(val wallpaperId: Int, val colors: WallpaperColors2, val darkBackground: Boolean, val darkText: Boolean)

    /** Null when the wallpaper is the one last stored and the check is not forced. */
    fun fetch(): Result? {
        val wallpaperManager = manager.wallpaperManager
        val id = wallpaperManager.getWallpaperId(WallpaperManager.FLAG_SYSTEM)
        if (!force && id == lastId) {
            return null
        }
        val colors = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) wallpaperManager.getWallpaperColors(WallpaperManager.FLAG_SYSTEM) else null
        if (colors == null) {
            return Result(id, WallpaperColors2.fromContext(context), false, false)
        }
        val result = WallpaperColors2.fromWallpaperColors(colors)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val hints = colors.colorHints
            return Result(id, result, hints and WallpaperColors.HINT_SUPPORTS_DARK_THEME != 0,
                    hints and WallpaperColors.HINT_SUPPORTS_DARK_TEXT != 0)
        }
        // Before Android 12 the hints are not public; the brightness of the main colour decides.
        val luminance = ColorUtils.calculateLuminance(result.primaryColor)
        return Result(id, result, (luminance < DARK_LUMINANCE), (luminance > LIGHT_LUMINANCE))
    }

    private companion object {
        const val DARK_LUMINANCE = 0.25
        const val LIGHT_LUMINANCE = 0.5
    }
}
