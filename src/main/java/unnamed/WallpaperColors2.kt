package unnamed

import android.app.WallpaperColors
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import androidx.core.graphics.ColorUtils
import dralalio.launcher.R

/**
 * Colours the home screen takes from the wallpaper: [primaryColor] for the toolbar and the
 * scrollbar handle, [accentColor] for the FAB and the search field, [textColor] readable on the
 * primary colour.
 */
data class WallpaperColors2(val primaryColor: Int, val secondaryColor: Int, val accentColor: Int) {

    val textColor: Int
        get() = if (ColorUtils.calculateLuminance(primaryColor) > 0.5) DARK_TEXT else Color.WHITE

    fun saveTo(editor: SharedPreferences.Editor) {
        editor.putInt(KEY_PRIMARY, primaryColor)
                .putInt(KEY_SECONDARY, secondaryColor)
                .putInt(KEY_ACCENT, accentColor)
    }

    companion object {
        private const val KEY_PRIMARY = "dralalio.launcher.key.WALLPAPER_PRIMARY_COLOR"
        private const val KEY_SECONDARY = "dralalio.launcher.key.WALLPAPER_SECONDARY_COLOR"
        private const val KEY_ACCENT = "dralalio.launcher.key.WALLPAPER_ACCENT_COLOR"
        private const val DARK_TEXT = 0xDE000000.toInt()

        /** The colours saved by [saveTo], or null before the first wallpaper check. */
        fun fromPreferences(prefs: SharedPreferences): WallpaperColors2? {
            if (!prefs.contains(KEY_PRIMARY)) return null
            return WallpaperColors2(prefs.getInt(KEY_PRIMARY, 0), prefs.getInt(KEY_SECONDARY, 0),
                    prefs.getInt(KEY_ACCENT, 0))
        }

        /** The app's own colours, for when the wallpaper gives none. */
        fun fromContext(context: Context) = WallpaperColors2(
                context.getColor(R.color.wallpaper_default_primary),
                context.getColor(R.color.wallpaper_default_secondary),
                context.getColor(R.color.wallpaper_default_accent))

        /** Primary colour of the wallpaper, the secondary (or else the primary) as accent. */
        fun fromWallpaperColors(colors: WallpaperColors): WallpaperColors2 {
            val primary = colors.primaryColor.toArgb()
            val secondary = colors.secondaryColor?.toArgb() ?: primary
            val accent = colors.tertiaryColor?.toArgb() ?: secondary
            return WallpaperColors2(primary, secondary, accent)
        }
    }
}
