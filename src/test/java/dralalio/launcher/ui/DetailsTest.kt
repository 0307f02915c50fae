package dralalio.launcher.ui

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.TestDevice
import dralalio.launcher.TestDevice.rowWith
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import unnamed.DetailsDialog

/** The view of the dialog shown last over the home screen. */
internal fun HomeActivity.topDialog() = rootView.getChildAt(rootView.childCount - 1) as ViewGroup

/** Long-presses the app's row of the list; the details dialog's view comes back. */
internal fun HomeActivity.details(label: String): ViewGroup {
    // performLongClick is true only if a listener handled the press.
    assertTrue(rowWith(findViewById<RecyclerView>(R.id.recycler_view), label)!!.performLongClick())
    TestDevice.settle()
    // The dialog is taken as rootView's last child, the view added most recently.
    assertTrue(currentScreen is DetailsDialog)
    return topDialog()
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DetailsTest {

    @Before fun setUp() = TestDevice.reset()

    private fun option(dialog: View, text: Int) = rowWith(dialog, TestDevice.context.getText(text))!!

    @Test fun detailsRenameHideAndUninstall() {
        TestDevice.installApp("Maps")
        TestDevice.installApp("Notes")
        val home = TestDevice.startHome().get()
        TestDevice.launcher.lifecycleHelper.onSwipeUp()
        TestDevice.settle()
        val list = home.findViewById<RecyclerView>(R.id.recycler_view)

        // rename: the header is edited, the dialog closes, the list and the stored row follow
        val header = home.details("Maps").findViewById<EditText>(R.id.header_text_view)
        assertEquals("Maps", header.text.toString())
        // Focus first so the field counts as being edited; the renamed row appears only after the
        // dismiss, which the wait covers.
        header.requestFocus()
        TestDevice.settle()
        header.setText("Atlas")
        home.currentScreen!!.dismiss()
        TestDevice.waitUntil { rowWith(list, "Atlas") != null }
        assertNull(home.currentScreen)
        assertNull(rowWith(list, "Maps"))
        // The new label is stored in the session table as well as shown.
        assertTrue(TestDevice.launcher.database.sessionDao.getSaves().any { it.label == "Atlas" })

        // hide: the app leaves the all-apps list
        option(home.details("Atlas"), R.string.app_options_app_list_blacklist_add).performClick()
        TestDevice.settle()
        assertNull(rowWith(list, "Atlas"))
        assertNotNull(rowWith(list, "Notes"))

        // uninstall: the system is asked to delete the package
        option(home.details("Notes"), R.string.uninstall_drop_target_label).performClick()
        // The uninstall is sent through the application context, with a package: URI whose
        // scheme-specific part is the package name.
        val intent = shadowOf(TestDevice.context).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, intent.action)
        assertEquals("com.example.notes", intent.data!!.schemeSpecificPart)
    }
}
