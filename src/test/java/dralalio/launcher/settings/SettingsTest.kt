package dralalio.launcher.settings

import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.TestDevice
import dralalio.launcher.purchase.ui.PurchaseProActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class SettingsTest {

    @Before fun setUp() = TestDevice.reset()

    private val prefs get() = TestDevice.launcher.preferences

    /** The settings screen as the home screen opens it. */
    private fun openSettings(): SettingsActivity {
        val home = TestDevice.startHome().get()
        home.openSettings()
        val intent = shadowOf(home).nextStartedActivity
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        TestDevice.settle()
        return settings
    }

    /** Taps the row titled [title]. */
    private fun tap(settings: SettingsActivity, title: Int) {
        val list = settings.findViewById<RecyclerView>(R.id.settings_recycler_view)
        val text = settings.getString(title)
        assertTrue(TestDevice.waitUntil { TestDevice.rowWith(list, text) != null })
        TestDevice.rowWith(list, text)!!.performClick()
        TestDevice.settle()
    }

    @Test fun settingsOpenFromHomeAndASwitchChangesItsPreference() {
        val settings = openSettings()
        assertSame(TestDevice.launcher.settings2.preferenceScreen,
            settings.findViewById<RecyclerView>(R.id.settings_recycler_view).adapter)
        assertTrue(prefs.getBoolean("dralalio.launcher.key.SETTINGS_OPENED", false))
        tap(settings, R.string.pref_google_button)
        assertTrue(prefs.getBoolean("dralalio.launcher.key.GOOGLE_BUTTON", false))
    }

    @Test fun proSwitchIsRefusedForAnUnpaidUserAndTheUpgradeOffered() {
        val settings = openSettings()
        tap(settings, R.string.pref_category_appearance)
        tap(settings, R.string.pref_hide_status_bar)
        assertFalse(prefs.getBoolean("dralalio.launcher.key.HIDE_STATUS_BAR", false))
        assertEquals(PurchaseProActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
    }

    @Test fun sesameToggleIsAnsweredByItsStandIn() {
        val settings = openSettings()
        tap(settings, R.string.pref_sesame)
        assertEquals("Sesame not installed", ShadowToast.getTextOfLatestToast())
        assertFalse(prefs.getBoolean("dralalio.launcher.key.SESAME_ENABLED", false))
        // Installed, Sesame is asked to grant the integration; its stand-in declines.
        TestDevice.installApp("Sesame", "ninja.sesame.app.edge")
        ShadowToast.reset()
        tap(settings, R.string.pref_sesame)
        assertEquals(0, ShadowToast.shownToastCount())
        assertFalse(prefs.getBoolean("dralalio.launcher.key.SESAME_ENABLED", false))
    }
}
