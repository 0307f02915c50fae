/*
 * Drives the settings screen as the home screen opens it, then checks what tapping its rows does
 * to stored preferences, started activities and toasts. Each test resets the device and opens
 * home. It follows the intent that home started to build SettingsActivity, then taps rows by their
 * title resource through tap(). tap() waits for the row to be bound before clicking, and settles
 * afterwards. UnreadableDocuments is registered only in the font test. There it lets a picked URI
 * be queried for a name and size, but any attempt to open it fails.
 */
package dralalio.launcher.settings

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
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
import java.io.File
import java.io.FileNotFoundException

/** A document provider that lists a font it cannot open. */
class UnreadableDocuments : ContentProvider() {
    override fun onCreate() = true
    /**
     * Returns one row naming Serif.ttf with a size of 1000 whatever the URI, so the import sees a
     * plausible font file before opening it fails.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>("Serif.ttf", 1000L)) }
    /**
     * Every open throws FileNotFoundException, which sends the font import down its failure path.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = throw FileNotFoundException(uri.toString())
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class SettingsTest {

    /**
     * Runs before every test so that preferences, installed apps and launcher state from one test
     * don't leak into the next.
     */
    @Before fun setUp() = TestDevice.reset()

    /**
     * A getter rather than a stored value, so each read goes to the launcher that reset() rebuilt.
     */
    private val prefs get() = TestDevice.launcher.preferences

    /** The settings screen as the home screen opens it. */
    private fun openSettings(): SettingsActivity {
        val home = TestDevice.startHome().get()
        home.openSettings()
        // Reuses the intent that home itself started, so settings is built with exactly what a
        // real launch from home would pass.
        val intent = shadowOf(home).nextStartedActivity
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        TestDevice.settle()
        return settings
    }

    /** Taps the row titled [title]. */
    private fun tap(settings: SettingsActivity, title: Int) {
        val list = settings.findViewById<RecyclerView>(R.id.settings_recycler_view)
        val text = settings.getString(title)
        // Rows are bound after layout. Waiting until rowWith finds the text avoids clicking before
        // the row exists, and the assert fails the test if it never appears.
        assertTrue(TestDevice.waitUntil { TestDevice.rowWith(list, text) != null })
        TestDevice.rowWith(list, text)!!.performClick()
        TestDevice.settle()
    }

    @Test fun settingsOpenFromHomeAndASwitchChangesItsPreference() {
        val settings = openSettings()
        // Settings must show the very adapter owned by the launcher's settings controller, so the
        // same instance is expected.
        assertSame(TestDevice.launcher.settingsController.preferencesAdapter,
            settings.findViewById<RecyclerView>(R.id.settings_recycler_view).adapter)
        assertTrue(prefs.getBoolean("dralalio.launcher.key.SETTINGS_OPENED", false))
        tap(settings, R.string.pref_google_button)
        assertTrue(prefs.getBoolean("dralalio.launcher.key.GOOGLE_BUTTON", false))
    }

    @Test fun proSwitchIsRefusedForAnUnpaidUserAndTheUpgradeOffered() {
        val settings = openSettings()
        // The status-bar switch sits under the appearance category, so that row is opened first.
        tap(settings, R.string.pref_category_appearance)
        tap(settings, R.string.pref_hide_status_bar)
        assertFalse(prefs.getBoolean("dralalio.launcher.key.HIDE_STATUS_BAR", false))
        // The refused tap leaves HIDE_STATUS_BAR false and starts the purchase screen instead.
        assertEquals(PurchaseProActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
    }

    @Test fun sesameToggleIsAnsweredByItsStandIn() {
        val settings = openSettings()
        tap(settings, R.string.pref_sesame)
        // Without the package installed, the toggle only shows this toast and the preference stays
        // false.
        assertEquals("Sesame not installed", ShadowToast.getTextOfLatestToast())
        assertFalse(prefs.getBoolean("dralalio.launcher.key.SESAME_ENABLED", false))
        // Installed, Sesame is asked to grant the integration; its stand-in declines.
        TestDevice.installApp("Sesame", "ninja.sesame.app.edge")
        ShadowToast.reset()
        tap(settings, R.string.pref_sesame)
        // No toast this time, because the not-installed branch is no longer taken.
        assertEquals(0, ShadowToast.shownToastCount())
        assertFalse(prefs.getBoolean("dralalio.launcher.key.SESAME_ENABLED", false))
    }

    @Test fun aPickedFontThatCannotBeOpenedIsRefusedAndLeavesNoFile() {
        // Registers UnreadableDocuments under the authority documents.test, which matches the URI
        // returned to the picker below.
        Robolectric.setupContentProvider(UnreadableDocuments::class.java, "documents.test")
        val settings = openSettings()
        tap(settings, R.string.pref_category_appearance)
        tap(settings, R.string.pref_custom_font)
        val pick = shadowOf(settings).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://documents.test/font")))
        val failed = settings.getString(R.string.font_import_failed)
        // The import finishes later than the result, so the test waits for the failure toast
        // rather than checking at once.
        assertTrue(TestDevice.waitUntil { ShadowToast.getTextOfLatestToast() == failed })
        // After the failed open, the temporary copy launcher_font_tmp.ttf must not remain in
        // filesDir, and no custom font is set.
        assertFalse(File(settings.filesDir, "launcher_font_tmp.ttf").exists())
        assertFalse(TestDevice.launcher.fontManager.hasCustomFont)
    }
}
