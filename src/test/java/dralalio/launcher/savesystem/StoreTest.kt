/*
 * Tests how the launcher's save store keeps installed apps in the database through sessionDao. row
 * reads the one saved row for a package. stored writes a row under another package with given
 * flags, a lastSeen age and the slot's endTime. Tests then fire package events or checkAppsChanged
 * and read the rows back. The diff test shows the age rules for apps that are gone, the sessions
 * test shows how recent apps are picked, and the last test rebuilds the launcher with
 * TestDevice.reset() to check that what was stored loads again.
 */
package dralalio.launcher.savesystem

import android.content.pm.LauncherApps
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.TestDevice
import dralalio.launcher.TestDevice.rowWith
import dralalio.launcher.savesystem.SaveSystem.Companion.FLAG_DISABLED
import dralalio.launcher.savesystem.SaveSystem.Companion.FLAG_EXTERNAL
import dralalio.launcher.savesystem.SaveSystem.Companion.FLAG_REMOVED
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
import unnamed.SaveSlot
import unnamed.SessionEntry

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StoreTest {

    @Before fun setUp() = TestDevice.reset()

    /**
     * A getter, so each use reaches the current launcher's dao, also after TestDevice.reset().
     */
    private val dao get() = TestDevice.launcher.database.sessionDao

    /**
     * single fails the test if the package has no row or more than one.
     */
    private fun row(pkg: String) = dao.getSaves().single { it.packageName == pkg }

    /** A stored row of [slot]'s kind under another package, with [flags] and last seen [daysAgo]. */
    private fun stored(slot: SaveSlot, index: Int, pkg: String, flags: Int, daysAgo: Long) {
        // Title, label and address are all pkg, the summary is the MainActivity name, and endTime
        // is copied from slot.
        dao.putSave(SaveSlot(index, pkg, pkg, 0, 0, 0, pkg, "$pkg.MainActivity", 0, flags, slot.endTime).also {
            // The age is counted in whole days of 86 400 000 ms; a daysAgo of 4 puts lastSeen four
            // days back.
            it.lastSeen = System.currentTimeMillis() - daysAgo * 86_400_000L
        })
    }

    @Test fun installedAppsFollowAPackageAddedAndRemoved() {
        TestDevice.installApp("Maps")
        val home = TestDevice.startHome().get()
        val store = TestDevice.launcher.saveManager
        val list = home.findViewById<RecyclerView>(R.id.recycler_view)
        val launcherApps = shadowOf(TestDevice.context.getSystemService(LauncherApps::class.java))

        TestDevice.installApp("Notes")
        // The shadow fires the package-added callback; the test then waits until two slots are
        // visible.
        launcherApps.notifyPackageAdded("com.example.notes")
        TestDevice.waitUntil { store.getVisibleSlots().size == 2 }
        assertEquals("Notes", row("com.example.notes").label)
        TestDevice.launcher.lifecycleHelper.onSwipeUp()
        TestDevice.settle()
        assertNotNull(rowWith(list, "Notes"))

        // Goes back to the primary screen before uninstalling, so the later swipe opens the list
        // again.
        TestDevice.launcher.lifecycleHelper.showPrimaryScreen()
        TestDevice.uninstallApp("com.example.notes")
        launcherApps.notifyPackageRemoved("com.example.notes")
        TestDevice.waitUntil { store.getVisibleSlots().size == 1 }
        // The row stays stored with FLAG_DISABLED set; it only leaves the visible slots.
        assertEquals(FLAG_DISABLED, row("com.example.notes").flags and FLAG_DISABLED)
        TestDevice.launcher.lifecycleHelper.onSwipeUp()
        TestDevice.settle()
        assertNull(rowWith(list, "Notes"))
        assertNotNull(rowWith(list, "Maps"))
    }

    /**
     * The diff of installed apps: a changed app is written again, an unchanged one is left; a gone
     * app is disabled at once, hidden three days after it was disabled, deleted two weeks after it
     * was hidden, and one on unmounted external storage is left while the check reads as partial.
     */
    @Test fun diffOfInstalledApps() {
        TestDevice.installApp("Maps")
        TestDevice.installApp("Clock")
        TestDevice.waitUntil { TestDevice.launcher.saveManager.getVisibleSlots().size == 2 }
        val maps = row("com.example.maps")
        val clock = row("com.example.clock")
        // Maps is rewritten with label "Old" and versionCode 7; the diff is expected to see it as
        // changed and write "Maps" back.
        dao.putSave(SaveSlot(maps.index, maps.title, "Old", maps.startTime, maps.count, maps.limit, maps.address,
            maps.summary, maps.priority, maps.flags, maps.endTime).also { it.versionCode = 7 })
        // Clock is rewritten with label "Kept" and its old lastUpdate, so it counts as unchanged
        // and keeps "Kept".
        dao.putSave(SaveSlot(clock.index, clock.title, "Kept", clock.startTime, clock.count, clock.limit, clock.address,
            clock.summary, clock.priority, clock.flags, clock.endTime).also { it.lastUpdate = clock.lastUpdate })
        // Ages per rule: plain at 0 days is disabled; disabled at 1 day stays; disabled at 4 days,
        // past three, is hidden; hidden at 10 days stays; hidden at 15 days is deleted; external
        // at 30 days is kept.
        stored(maps, 20, "gone.plain", 0, 0)
        stored(maps, 21, "gone.disabled.recently", FLAG_DISABLED, 1)
        stored(maps, 22, "gone.disabled.long.ago", FLAG_DISABLED, 4)
        stored(maps, 23, "gone.hidden.recently", FLAG_REMOVED, 10)
        stored(maps, 24, "gone.hidden.long.ago", FLAG_REMOVED, 15)
        stored(maps, 25, "gone.external", FLAG_EXTERNAL, 30)

        TestDevice.launcher.recentApps.checkAppsChanged()
        // The disabled-long-ago row turning REMOVED shows that the diff has run.
        TestDevice.waitUntil { row("gone.disabled.long.ago").flags == FLAG_REMOVED }

        assertEquals("Maps", row("com.example.maps").label)
        assertEquals("Kept", row("com.example.clock").label)
        assertEquals(FLAG_DISABLED, row("gone.plain").flags)
        assertEquals(FLAG_DISABLED, row("gone.disabled.recently").flags)
        assertEquals(FLAG_REMOVED, row("gone.disabled.long.ago").flags)
        assertEquals(FLAG_REMOVED, row("gone.hidden.recently").flags)
        assertTrue(dao.getSaves().none { it.packageName == "gone.hidden.long.ago" })
        assertEquals(FLAG_EXTERNAL, row("gone.external").flags)
        assertTrue(TestDevice.launcher.saveSystem.isPartial)
        // a disabled app leaves the list of apps the launcher shows
        assertTrue(TestDevice.launcher.saveManager.getSortedShortcuts().none { it.label == "gone.plain" })
    }

    /** Apps launched in the last three days, the latest launch first, at most five, apps only. */
    @Test fun recentAppsFromTheSessionsTable() {
        val now = System.currentTimeMillis()
        val hour = 3_600_000L
        // Id 3 is left out by its 1 flag, and id 4 because 80 h is past three days. By latest
        // launch the order is 2 (1 h), 1 (5 h), 5, 6 and 7; id 8 at 11 h is cut by the limit of
        // five.
        listOf(SessionEntry(1, 0, now - 5 * hour), SessionEntry(2, 0, now - 6 * hour), SessionEntry(1, 0, now - 9 * hour),
            SessionEntry(2, 0, now - hour), SessionEntry(3, 1, now), SessionEntry(4, 0, now - 80 * hour),
            SessionEntry(5, 0, now - 7 * hour), SessionEntry(6, 0, now - 8 * hour), SessionEntry(7, 0, now - 10 * hour),
            SessionEntry(8, 0, now - 11 * hour)).forEach { dao.insert(it) }
        assertEquals(listOf(2, 1, 5, 6, 7), TestDevice.launcher.recentApps.pinnedIds)
    }

    /** A new process loads the stored apps and widget back into the store, each under its index. */
    @Test fun storeLoadsWhatWasSaved() {
        TestDevice.installApp("Maps")
        TestDevice.waitUntil { TestDevice.launcher.saveManager.getVisibleSlots().size == 1 }
        val maps = row("com.example.maps")
        stored(maps, 40, "gone.disabled", FLAG_DISABLED, 0)
        // ItemInfo2 is built by position; the assertions read 77 back as widgetId and 300 as
        // priority.
        TestDevice.launcher.database.saveDao.insertWidget(unnamed.ItemInfo2(77, "Weather", "", 0, 0, 1, "",
            "com.example.maps/.Widget", 0, 300, 0, maps.endTime.toInt()))

        // reset builds the launcher again, so the store must load its slots and the widget from
        // the database.
        TestDevice.reset()
        val store = TestDevice.launcher.saveManager
        assertEquals("Maps", store.getSlotAt(maps.index)!!.label)
        assertEquals("gone.disabled", store.getSlotAt(40)!!.label)
        // The disabled row loads into its index but is left out of the sorted shortcuts.
        assertEquals(listOf("Maps"), store.getSortedShortcuts().map { it.label })
        assertEquals(77, TestDevice.launcher.widgetHost.currentWidget!!.widgetId)
        assertEquals(300, TestDevice.launcher.widgetHost.currentWidget!!.priority)
    }
}
