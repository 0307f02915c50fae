/*
 * Checks favourites on the home list in two ways. One test adds and removes a favourite through an
 * app's details dialog. The other reorders favourites by drag on the favourites screen and reads
 * the order back after a reset. favoritesShown() keeps only the three installed app names from the
 * list's visible texts, in layout order, so other rows don't disturb the comparisons.
 */
package dralalio.launcher.ui

import dralalio.launcher.R
import dralalio.launcher.TestDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FavoritesTest {

    @Before fun setUp() = TestDevice.reset()

    private val apps = setOf("Maps", "Music", "Notes")

    /**
     * The result keeps layout order, so comparing it with a list also checks the order of the
     * favourites.
     */
    private fun HomeActivity.favoritesShown() = shownTexts(list()).filter { it in apps }

    /** Long-presses the row of [app] and picks [option] in the details dialog that opens. */
    private fun HomeActivity.pickOption(app: String, option: Int) {
        TestDevice.rowWith(details(app), getString(option))!!.performClick()
        TestDevice.settle()
    }

    @Test fun favoriteAddedAndRemovedThroughTheDetailsDialog() {
        val home = startHomeWith(apps).get()
        home.openAllApps()
        home.pickOption("Music", R.string.app_options_favorite)
        home.currentScreen?.dismiss()
        TestDevice.launcher.lifecycleHelper.showPrimaryScreen()
        // The favourites appear on the primary screen only after background work, hence the wait.
        settleUntil { home.favoritesShown() == listOf("Music") }

        home.pickOption("Music", R.string.app_options_remove_from_favorites)
        settleUntil { home.favoritesShown().isEmpty() }
        assertTrue(TestDevice.launcher.syncManager.favorites.items.isEmpty())
    }

    @Test fun favoritesAreReorderedByDragging() {
        val home = startHomeWith(apps).get()
        val launcher = TestDevice.launcher
        // Adds all three apps in getSortedShortcuts() order directly through the sync manager,
        // skipping the dialog.
        launcher.syncManager.favorites.addItems(launcher.saveManager.getSortedShortcuts())
        settleUntil { home.favoritesShown() == listOf("Maps", "Music", "Notes") }

        // The home list does not reorder; the favourites screen does.
        val drag = launcher.lifecycleHelper.spacing
        val list = home.list()
        fun holder(app: String) = list.getChildViewHolder(TestDevice.rowWith(list, app)!!)
        // On the primary screen the spacing helper gives no movement flags, so rows there can't be
        // dragged.
        assertEquals(0, drag.getMovementFlags(list, holder("Maps")))
        launcher.lifecycleHelper.showDetailScreen()
        TestDevice.settle()
        // showDetailScreen() is expected to put the lifecycle helper in state 6, where dragging is
        // allowed.
        assertEquals(6, launcher.lifecycleHelper.stateId)
        assertEquals(listOf("Maps", "Music", "Notes"), home.favoritesShown())
        val maps = holder("Maps")
        assertTrue(drag.getMovementFlags(list, maps) != 0)
        // What the touch helper does while Maps is dragged below Notes, then dropped.
        assertTrue(drag.onMove(list, maps, holder("Music")))
        assertTrue(drag.onMove(list, maps, holder("Notes")))
        // clearView ends the drag after Maps has moved past Music and then Notes, leaving the
        // order Music, Notes, Maps.
        drag.clearView(list, maps)
        TestDevice.settle()

        launcher.lifecycleHelper.showPrimaryScreen()
        settleUntil { home.favoritesShown() == listOf("Music", "Notes", "Maps") }
        // The order is stored: a new start reads it back.
        TestDevice.reset()
        assertEquals(listOf("Music", "Notes", "Maps"), TestDevice.launcher.syncManager.favorites.items.map { it.label })
    }
}
