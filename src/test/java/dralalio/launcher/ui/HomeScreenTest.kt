/*
 * Checks what the home list shows. On the first screen that is the clock card. After a swipe up it
 * is the all-apps list, with installed apps sorted by name under letter headers. It also rebinds
 * the prompt card's view holder to another row of the same view type, and checks that the view
 * then shows only that row's text.
 */
package dralalio.launcher.ui

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.TestDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import unnamed.WidgetTileBase

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeScreenTest {

    @Before fun setUp() = TestDevice.reset()

    @Test fun homeListShowsTheClockCard() {
        val home = TestDevice.startHome().get()
        val list = home.findViewById<RecyclerView>(R.id.recycler_view)
        assertTrue(list.adapter!!.itemCount > 0)
        assertTrue(home.findViewById<TextView>(R.id.clock_time).text.isNotEmpty())
    }

    @Test fun allAppsListShowsAppsInLetterSections() {
        listOf("Maps", "Calculator", "Camera").forEach { TestDevice.installApp(it) }
        val home = TestDevice.startHome().get()
        val list = home.findViewById<RecyclerView>(R.id.recycler_view)
        // The holder is taken before the swipe, while the recently-used prompt card is still on
        // screen.
        val card = list.getChildViewHolder(TestDevice.rowWith(list, home.getString(R.string.tutorial_recently_used))!!) as WidgetTileBase.Tile
        assertTrue(TestDevice.launcher.lifecycleHelper.onSwipeUp())
        TestDevice.waitUntil { "Maps" in shownTexts(list) }
        val shown = shownTexts(list)
        val apps = shown.filter { it in setOf("Calculator", "Camera", "Maps") }
        assertEquals(listOf("Calculator", "Camera", "Maps"), apps)
        // Letter headers are visible texts too: C comes before Calculator, and M falls between
        // Camera and Maps.
        assertTrue(shown.indexOf("C") < shown.indexOf("Calculator"))
        assertTrue(shown.indexOf("M") in shown.indexOf("Camera")..shown.indexOf("Maps"))
        // the list hands the prompt card's row to another row of its type: it shows only its own label
        (list.adapter as WidgetTileBase).bindViewHolder(card, list.getChildAdapterPosition(TestDevice.rowWith(list, "Pro")!!))
        assertEquals(listOf("Pro"), shownTexts(card.itemView))
    }
}
