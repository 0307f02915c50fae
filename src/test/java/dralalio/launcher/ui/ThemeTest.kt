package dralalio.launcher.ui

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.material.floatingactionbutton.FloatingActionButton
import dralalio.launcher.R
import dralalio.launcher.TestDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import unnamed.WallpaperColors2

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ThemeTest {

    @Before fun setUp() = TestDevice.reset()

    @Test fun wallpaperColoursTintTheToolbarAndFab() {
        val home = TestDevice.startHome().get()
        // A light wallpaper: its primary colour needs dark text.
        val colors = WallpaperColors2(Color.rgb(250, 240, 200), Color.GREEN, Color.rgb(20, 20, 160))
        TestDevice.launcher.themeManager.currentColors = colors
        TestDevice.settle()
        assertEquals(colors.primaryColor, (home.findViewById<View>(R.id.toolbar).background as ColorDrawable).color)
        // Dark text is black at alpha 0xDE, about 87% opaque.
        assertEquals(0xDE000000.toInt(), home.findViewById<TextView>(R.id.toolbar_text).currentTextColor)
        assertEquals(colors.accentColor, home.findViewById<FloatingActionButton>(R.id.large_fab).backgroundTintList!!.defaultColor)
    }

    @Test fun storedModesPickNightModeAndTheme() {
        // A night mode change recreates every AppCompat activity alive; those of earlier tests are
        // gone with their process on a device.
        ReflectionHelpers.getStaticField<MutableCollection<*>>(AppCompatDelegate::class.java, "sActivityDelegates").clear()
        // commit rather than apply, so the values are stored before the theme manager is read
        // below.
        TestDevice.context.getSharedPreferences(TestDevice.context.packageName + "_preferences", 0).edit()
            .putInt("dralalio.launcher.key.DARK_BACKGROUND_MODE", 0)
            .putBoolean("dralalio.launcher.key.WALLPAPER_DARK_BACKGROUND", true)
            .putInt("dralalio.launcher.key.DARK_TEXT_MODE", 2)
            .putBoolean("dralalio.launcher.key.USE_BLACK_AS_DARK_THEME", true).commit()
        val themes = TestDevice.launcher.themeManager
        // Following a dark wallpaper means night mode.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // With these stored values the dark text, black theme is picked.
        assertEquals(R.style.BaseHomeTheme_Extras_Colors_DarkText_Black, themes.theme)
        // The wallpaper check finds a wallpaper that gives no colours, so not a dark one.
        assertTrue(TestDevice.waitUntil { AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM })
    }
}
