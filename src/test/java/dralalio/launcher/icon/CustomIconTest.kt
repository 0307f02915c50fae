/*
 * Tests that an icon pack installed on the test device supplies the launcher's custom icons.
 * installIconPack registers an app that answers the THEMES action and gives its package a
 * Resources object of its own: "red_icon" resolves to a colour resource, and each xml text passed
 * in is served through a pull parser. The first test goes through the details dialog and checks
 * the stored colour. The second reads IconPack and the icon pack manager directly. Each test
 * starts from TestDevice.reset(), and installIconPack must run before anything asks the pack for
 * resources, since they are found by package name.
 */
package dralalio.launcher.icon

import android.content.ComponentName
import android.content.IntentFilter
import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.graphics.Color
import android.util.Xml
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.TestDevice
import dralalio.launcher.TestDevice.rowWith
import dralalio.launcher.ui.details
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowPackageManager
import org.xmlpull.v1.XmlPullParser
import java.io.StringReader
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CustomIconTest {

    @Before fun setUp() = TestDevice.reset()

    private val pack = "com.example.pack"

    /**
     * Installs an icon pack: an app that answers the launchers' theme action, whose resources hold
     * the xml files [xml] (by name: "drawable", "appfilter") and the icon "red_icon", a red colour.
     */
    private fun installIconPack(xml: Map<String, String>) {
        val component = TestDevice.installApp("Red Pack", pack)
        // The intent filter gives the pack's activity the THEMES action; iconPackContents then
        // expects getInstalledIconPacks to list the package.
        shadowOf(TestDevice.context.packageManager).addIntentFilterForActivity(component, IntentFilter("org.adw.launcher.THEMES"))
        val app = TestDevice.context.resources
        // Fixes an order for the xml names so that each name maps to a steady id: with "drawable"
        // first and "appfilter" second, their ids are XML and XML + 1.
        val files = xml.keys.toList()
        // Reuses the app's assets, metrics and configuration, so real ids such as
        // R.color.dialog_warning still resolve; only identifier lookups and xml reads are
        // overridden.
        ShadowPackageManager.resources[pack] = object : Resources(app.assets, app.displayMetrics, app.configuration) {
            override fun getIdentifier(name: String, type: String, defPackage: String?) = when {
                // A lookup for any other package gets 0, the value getIdentifier returns for a
                // resource that does not exist.
                defPackage != pack -> 0
                // The icon's id is a colour resource, so loading "red_icon" gives a ColorDrawable,
                // which iconPackContents reads back as #FFE53935.
                type == "drawable" && name == "red_icon" -> R.color.dialog_warning
                // A name not passed in, such as "appfilter" when only "drawable" is given, falls
                // through to 0, so the pack seems to lack that file.
                type == "xml" && name in files -> XML + files.indexOf(name)
                else -> 0
            }

            override fun getXml(id: Int): XmlResourceParser {
                // Reverses the id arithmetic, so id XML + 1 reads files[1]; each call builds a new
                // parser over the stored text.
                val parser = Xml.newPullParser().apply { setInput(StringReader(xml.getValue(files[id - XML]))) }
                // The proxy forwards every call to the pull parser by method name and parameter
                // types, and turns the null args of a no-argument call into an empty array.
                return Proxy.newProxyInstance(XmlResourceParser::class.java.classLoader, arrayOf(XmlResourceParser::class.java)) { _, m, args ->
                    XmlPullParser::class.java.getMethod(m.name, *m.parameterTypes).invoke(parser, *(args ?: emptyArray()))
                } as XmlResourceParser
            }
        }
    }

    /**
     * Each channel may be the value in #FFE53935 or one below it: red 0xE4 passes, red 0xE3 fails.
     */
    private fun isRed(color: Int) =
        Color.red(color) in 0xE4..0xE5 && Color.green(color) in 0x38..0x39 && Color.blue(color) in 0x34..0x35

    @Test fun customIconFromAnIconPack() {
        installIconPack(mapOf("drawable" to """<resources><category title="Colours"/><item drawable="red_icon"/></resources>"""))
        TestDevice.installApp("Maps")
        val home = TestDevice.startHome().get()
        TestDevice.launcher.lifecycleHelper.onSwipeUp()
        TestDevice.settle()
        val list = home.findViewById<RecyclerView>(R.id.recycler_view)
        // A lambda, so each call reads the Maps row again; single() fails the test unless there is
        // exactly one such row.
        val stored = { TestDevice.launcher.database.sessionDao.getSaves().single { it.packageName == "com.example.maps" } }

        // the icon of the details dialog opens the pack's icons; one is picked
        home.details("Maps").findViewById<View>(R.id.icon_image_view).performClick()
        // The pack's icons show up later; the test expects the drawable name "red_icon" to appear
        // in the list as "red icon".
        TestDevice.waitUntil { rowWith(list, "red icon") != null }
        rowWith(list, "red icon")!!.performClick()
        // Waits on the stored colour rather than the view, so the pick must have been saved; the
        // assert after it reports the failure if the wait ran out.
        TestDevice.waitUntil { isRed(stored().color) }
        assertEquals(true, isRed(stored().color))
    }

    /**
     * A pack lists the icons of its drawable list, or those of its appfilter when it has none; an
     * app gets the appfilter's icon for its component, and none when the pack names none for it.
     */
    @Test fun iconPackContents() {
        val filter = """<resources><item component="ComponentInfo{com.example.maps/com.example.maps.MainActivity}" drawable="red_icon"/>
            <item component="ComponentInfo{com.example.notes/com.example.notes.MainActivity}" drawable="missing"/></resources>"""
        installIconPack(mapOf("appfilter" to filter))
        val icons = IconPack(TestDevice.context, pack, "Red Pack")
        // With no "drawable" file, the appfilter supplies the list. "missing" is dropped because
        // its id is 0, which leaves one section with no category title.
        assertEquals(listOf(IconSection(R.color.dialog_warning, "red_icon", null)), icons.loadIcons())
        assertEquals(Color.parseColor("#FFE53935"), (icons.getIcon(ComponentName("com.example.maps", "com.example.maps.MainActivity")) as android.graphics.drawable.ColorDrawable).color)
        // "missing" does not resolve, so notes gets no icon, and clock has no entry at all; both
        // give null.
        assertNull(icons.getIcon(ComponentName("com.example.notes", "com.example.notes.MainActivity")))
        assertNull(icons.getIcon(ComponentName("com.example.clock", "com.example.clock.MainActivity")))

        // Installing again replaces the package's Resources, so the pack now has both files; the
        // drawable list is used, and its item takes the "Colours" title.
        installIconPack(mapOf("drawable" to """<resources><category title="Colours"/><item drawable="red_icon"/><item drawable="missing"/></resources>""", "appfilter" to filter))
        assertEquals(listOf(IconSection(R.color.dialog_warning, "red_icon", "Colours")), IconPack(TestDevice.context, pack, "Red Pack").loadIcons())
        assertEquals(listOf(pack), TestDevice.launcher.iconPackManager.getInstalledIconPacks().map { it.packageName })
    }

    private companion object {
        /**
         * Base of the xml ids: installIconPack adds a file's index to it, and getXml subtracts it
         * again.
         */
        const val XML = 0x7e000001
    }
}
