/*
 * Builds the list for a screen with the saved shortcuts and an upgrade and settings tile, and
 * decides whether it shows a search icon. The list is built on Dispatchers.Default and then handed
 * to updateItems and updateSections. The first item is a SuggestionsStore held in sectionsRef.
 * onSectionsChanged replaces that store and patches index 0 of the list in place. The
 * "key_toolbar" preference chooses between a search icon and none, and toggleToolbar flips and
 * saves it.
 */
package unnamed

import dralalio.launcher.R
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.scrollbar.ScrollSection
import dralalio.launcher.scrollbar.ScrollSectionList
import dralalio.launcher.util.LayoutInfo
import dralalio.launcher.util.SearchIcon
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AllAppsScreen(activity: LauncherActivity, presenter: HomePagePresenter) :
    BaseScreen(activity, 1, arrayOf(9), presenter) {

    /**
     * Held in an AtomicReference because updateHSIListAndScrollbarAsync reads it on a background
     * dispatcher while onSectionsChanged can replace it.
     */
    private val sectionsRef = AtomicReference(
        SuggestionsStore(
            activity,
            activity.saveManager
        )
    )

    private var isToolbar = activity.preferences.getBoolean("key_toolbar", false)
    /**
     * The search icon exists only when the toolbar mode is off; with the toolbar on this stays
     * null.
     */
    private var currentSearchIcon: SearchIcon? =
        if (!isToolbar) SearchIcon(context, R.drawable.ic_outline_search_24dp) else null
    override val searchIcon: SearchIcon?
        get() = currentSearchIcon

    init {
        refreshSections()
    }


    override fun canDragItems(): Boolean = false

    /**
     * The flipped value is saved with apply(), which writes in the background, and refreshIfShown
     * then redraws the screen with the new icon.
     */
    fun toggleToolbar() {
        isToolbar = !isToolbar
        setSearchIcon(if (!isToolbar) SearchIcon(context, R.drawable.ic_outline_search_24dp) else null)
        launcher.preferences.edit().putBoolean("key_toolbar", isToolbar).apply()
        launcher.resourceProvider.refreshIfShown(this)
    }

    override fun onResume() {
        super.onResume()
        launcher.lifecycleHelper.showSearchUi()
    }

    /**
     * Always returns true, so Back is always consumed here and switches to the search UI.
     */
    override fun onBackPressed(): Boolean {
        launcher.lifecycleHelper.showSearchUi()
        return true
    }

    fun setSearchIcon(icon: SearchIcon?) {
        currentSearchIcon = icon
    }

    override suspend fun updateHSIListAndScrollbarAsync() {
        val result = withContext(Dispatchers.Default) {
            // Apps the user hid from the app list (feed 9) are left out.
            val shortcuts = launcher.saveManager.getSortedShortcuts().filterNot { it in launcher.syncManager.blacklist.itemsView }
            ScrollSectionList(launcher, shortcuts.size).apply {
                addSection(ScrollSection(1))
                // The suggestions store is always added first, so it sits at index 0;
                // onSectionsChanged depends on that position.
                addItem(sectionsRef.get())

                for (item in shortcuts) {
                    var appItem: ItemOptions = AppItem(launcher, 0, item)
                    if (item is AppShortcut) {
                        appItem = launcher.notificationManager.wrapWithBadge(appItem)
                    }
                    addItem(appItem)
                }

                // The upgrade tile is added only for non-pro users, and the settings tile always
                // comes last.
                if (!launcher.shortcutHelper.state.isPro) {
                    addItem(ActionTile(launcher, ActionTile.Action.PRO_UPGRADE))
                }
                addItem(ActionTile(launcher, ActionTile.Action.SETTINGS))
            }
        }
        // Runs after withContext returns, so the list and sections are updated outside the
        // background dispatcher.
        this.updateItems(result.items)
        this.updateSections(result.getVisibleSections())
    }

    override fun onSectionsChanged(layoutInfo: LayoutInfo) {
        val suggestions = SuggestionsStore(launcher, launcher.saveManager)
        sectionsRef.set(suggestions)

        // Before the first build the list is empty and index 0 does not exist, so only the
        // reference is swapped then.
        if (items.isNotEmpty()) {
            hsiList[0] = suggestions
            if (adapter.needsRefresh(this)) {
                adapter.refresh(0)
            }
        }
    }

    override fun hasSearchBar() = true
}
