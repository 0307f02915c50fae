/*
 * Tests launching an app from the all-apps list, toolbar search with slash commands, the fast
 * scroller, and the screen value broadcast on each screen change. It also holds helpers that other
 * UI tests in this package use. startHomeWith installs apps and starts home. openAllApps swipes up
 * and waits until the overlay state is ready and not dirty. shownTexts collects the visible labels
 * that assertions compare. Search tests open search with the large button and clear earlier
 * started activities, so that nextLaunch() sees only what Enter starts.
 */
package dralalio.launcher.ui

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.TestDevice
import dralalio.launcher.scrollbar.ScrollbarHandle
import dralalio.launcher.util.CustomSearchView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Settles until [done] holds: background work can take long on a busy machine. */
internal fun settleUntil(done: () -> Boolean) = check(TestDevice.waitUntil(60, done)) { "timed out" }

/** The visible texts under [root], in layout order. */
internal fun shownTexts(root: View): List<String> = when {
    // A view that isn't VISIBLE hides its whole subtree, so nothing below it is collected.
    root.visibility != View.VISIBLE -> emptyList()
    // Empty texts are dropped so that blank labels never show up in the lists the tests compare.
    root is TextView -> listOfNotNull(root.text.toString().takeIf { it.isNotEmpty() })
    // Visits children depth-first in index order, which yields layout order.
    root is ViewGroup -> (0 until root.childCount).flatMap { shownTexts(root.getChildAt(it)) }
    else -> emptyList()
}

/** Installs [apps], each in package com.example.<its letters>, and starts home. */
internal fun startHomeWith(apps: Collection<String>): ActivityController<out HomeActivity> {
    // Keeps only letters and digits, lowercased: "AC/DC" becomes com.example.acdc and "Hits/2019"
    // becomes com.example.hits2019.
    apps.forEach { TestDevice.installApp(it, "com.example." + it.filter(Char::isLetterOrDigit).lowercase()) }
    return TestDevice.startHome()
}

internal fun HomeActivity.list(): RecyclerView = findViewById(R.id.recycler_view)

internal fun HomeActivity.openAllApps() {
    assertTrue(TestDevice.launcher.lifecycleHelper.onSwipeUp())
    // The overlay state is read only after the swipe has been accepted.
    val apps = TestDevice.launcher.lifecycleHelper.requireOverlayState()
    settleUntil { apps.isReady && !apps.isDirty }
    // The extra settle lets the list lay out the rows the ready state produced.
    TestDevice.settle()
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchAndSearchTest {

    @Before fun setUp() = TestDevice.reset()

    /**
     * Null when nothing was started, which the slash-command test checks for.
     */
    private fun nextLaunch(): String? = shadowOf(TestDevice.context).nextStartedActivity?.component?.packageName

    @Test fun tappingAnAppStartsItsLaunchIntent() {
        val home = startHomeWith(listOf("Maps")).get()
        home.openAllApps()
        TestDevice.rowWith(home.list(), "Maps")!!.performClick()
        val intent = shadowOf(TestDevice.context).nextStartedActivity
        assertEquals("com.example.maps", intent.component!!.packageName)
        assertEquals(Intent.ACTION_MAIN, intent.action)
        assertTrue(intent.hasCategory(Intent.CATEGORY_LAUNCHER))
    }

    /** Types [query] into the toolbar search field and waits for the results to show. */
    private fun HomeActivity.search(query: String, expected: List<String>, among: Set<String>) {
        findViewById<CustomSearchView>(R.id.toolbar_search_view).setQuery(query, false)
        // Only names in [among] are kept, in shown order, so the order of the results is part of
        // the match.
        settleUntil { shownTexts(list()).filter { it in among } == expected }
    }

    private fun HomeActivity.pressEnter() {
        // Fires the search action on the search view's text field, the same path the keyboard's
        // Enter key takes.
        findViewById<TextView>(androidx.appcompat.R.id.search_src_text).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        TestDevice.settle()
    }

    /** Opens search from the home screen with the large button. */
    private fun startSearch(names: Set<String>): HomeActivity {
        val home = startHomeWith(names).get()
        home.findViewById<View>(R.id.large_fab).performClick()
        TestDevice.settle()
        assertEquals(5, TestDevice.launcher.lifecycleHelper.stateId)
        // Drops anything started while home and search opened, so later reads see only what Enter
        // starts.
        shadowOf(TestDevice.context).clearNextStartedActivities()
        return home
    }

    @Test fun searchMatchesAndEnterOpensTheFirstResult() {
        val apps = setOf("Amusement", "Music", "Calculator")
        val home = startSearch(apps)
        // One letter matches only at the start of a name; longer queries anywhere, earliest first.
        home.search("m", listOf("Music"), apps)
        home.search("mu", listOf("Music", "Amusement"), apps)
        home.pressEnter()
        assertEquals("com.example.music", nextLaunch())
    }

    @Test fun slashCommandsRunOrFallThroughToSearch() {
        val names = setOf("AC/DC", "Hits/2019")
        val home = startSearch(names)
        val toasts = ShadowToast.shownToastCount()

        // The command matches no app name, so no rows are expected. Enter then runs it: one toast,
        // WEATHER_ALLOW_LEGACY set true, and no activity started.
        home.search("/legacyweather", emptyList(), names)
        home.pressEnter()
        assertEquals(toasts + 1, ShadowToast.shownToastCount())
        assertEquals("\ud83d\udca1", ShadowToast.getTextOfLatestToast())
        assertTrue(TestDevice.launcher.preferences.getBoolean("dralalio.launcher.key.WEATHER_ALLOW_LEGACY", false))
        assertEquals(null, nextLaunch())

        // No such command: Enter opens the first search result instead.
        home.search("/dc", listOf("AC/DC"), names)
        home.pressEnter()
        assertEquals("com.example.acdc", nextLaunch())
        // An unpaid user does not have this command either.
        home.search("/2019", listOf("Hits/2019"), names)
        home.pressEnter()
        assertEquals("com.example.hits2019", nextLaunch())
        // The toast count is unchanged since the command, so neither fallthrough showed a toast.
        assertEquals(toasts + 1, ShadowToast.shownToastCount())
    }

    @Test fun fastScrollerMovesTheAllAppsListToALetter() {
        val names = listOf("Alarm", "Books", "Calculator", "Drive", "Email", "Files", "Gallery", "Health",
            "Inbox", "Jobs", "Keep", "Lens", "Maps", "News", "Office", "Phone", "Radio", "Zoom")
        val home = startHomeWith(names).get()
        home.openAllApps()
        val launcher = TestDevice.launcher
        // Waits until the sections outnumber the 18 names, so entries beyond the apps have been
        // added.
        settleUntil { launcher.scrollbarController.sections.value.orEmpty().size > names.size }
        assertFalse("News" in shownTexts(home.list()))

        // Where the track shows the letter N, as the scroller lays its sections out.
        val sections = launcher.scrollbarController.sections.value!!
        // Takes the first section of type 3 whose text is N.
        val target = sections.indexOfFirst { it.section.type == 3 && it.section.text == "N" }
        val layout = launcher.layoutInfo
        val extent = layout.computeExtent(sections.size)
        val top = layout.computeMaxScrollPos(layout.getTrackStart(), layout.getTrackEnd(), extent)
        // Aims at the middle of that section's slice of the track. For example, with extent 900,
        // 24 sections and target 14, y = top + 14.5 × 37.5 = top + 543.75.
        val y = top + (target + 0.5f) * extent / sections.size
        val track = home.findViewById<View>(R.id.scroll_view)
        val x = track.width - 2f
        val time = SystemClock.uptimeMillis()
        track.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        TestDevice.settle()
        // While the finger is down, the handle shows the section under it.
        assertEquals("N", home.findViewById<ScrollbarHandle>(R.id.scrollbar_handle).currentSection?.text)
        track.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        TestDevice.settle()

        val shown = shownTexts(home.list())
        // The shown texts are the failure message, so a wrong scroll position can be seen in the
        // report.
        assertTrue(shown.toString(), "News" in shown)
        assertFalse(shown.toString(), "Alarm" in shown)
    }

    @Test fun screenChangesAreBroadcastToKustom() {
        fun lastScreen(): Int {
            // Takes the newest SEND_VAR broadcast. A missing value reads as 99, which no assertion
            // expects.
            val sent = shadowOf(TestDevice.context).broadcastIntents.last { it.action == "org.kustom.action.SEND_VAR" }
            assertEquals("screen", sent.getStringExtra("org.kustom.action.VAR_NAME"))
            return sent.getIntExtra("org.kustom.action.VAR_VALUE", 99)
        }
        val controller = TestDevice.startHome()
        val home = controller.get()
        assertEquals(0, lastScreen())
        home.openAllApps()
        assertEquals(1, lastScreen())
        home.findViewById<View>(R.id.large_fab).performClick()
        TestDevice.settle()
        assertEquals(2, lastScreen())
        controller.pause()
        // Pausing home broadcasts -1.
        assertEquals(-1, lastScreen())
    }
}
