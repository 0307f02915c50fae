/*
 * Tracks which launcher section is active and switches between sections, while keeping the shared
 * row list in itemsHolder in step with it. initPrimaryState must run first, because the show,
 * require and setItems calls unwrap primaryState and overlayState with !! and throw
 * NullPointerException before that. showScreen decides whether a switch happens, and transitionTo
 * tears down the old section, swaps state, broadcasts the new key and sets up the new section.
 * Lifecycle calls from the activity are forwarded to whichever section is current.
 */
package unnamed

import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.core.ScopeHolder
import dralalio.launcher.notification.ExpandableItemView
import dralalio.launcher.util.KustomScreenBroadcaster
import dralalio.launcher.util.NotificationKey

class SectionSelector(private val launcher: LauncherActivity) : ScopeHolder.RefreshTarget {

    /**
     * The row list; initPrimaryState hands the same instance to the home presenter, so both change
     * the same rows.
     */
    val itemsHolder = WidgetTileBase(launcher)
    /**
     * Only transitionTo assigns this, so every switch goes through showScreen.
     */
    var state: ActiveSection = HomeSection(launcher)
        private set

    /**
     * Set only during the switch in transitionTo; a nested switch there fails the require with
     * IllegalArgumentException.
     */
    private var transitioning = false
    // while set, only forced screen changes are applied
    private var transitionLocked = false
    /**
     * Both stay null until initPrimaryState runs.
     */
    private var primaryState: HomePagePresenter? = null
    private var overlayState: AllAppsScreen? = null

    val spacing: androidx.recyclerview.widget.ItemTouchHelper.Callback = SpacingDecoration(0, 0, itemsHolder)

    /**
     * Walks the rows in order and keeps each InfoItem's itemInfo that the home feed contains, once
     * each; rows A, B, A with a feed holding only A give [A].
     */
    private fun collectSelectableItems(): List<ItemInfo> {
        val feedData = launcher.syncManager.homeFeed
        val retainedItems = ArrayList<ItemInfo>(feedData.items.size)
        for (item in itemsHolder.items) {
            val itemInfo = (item as? InfoItem)?.itemInfo ?: continue
            if (feedData.containsItem(itemInfo) && !retainedItems.contains(itemInfo)) {
                retainedItems.add(itemInfo)
            }

        }
        return retainedItems
    }

    fun showPrimaryScreen() = showScreen(primaryState!!)

    fun canNavigateBack() = state.canNavigateBack()

    fun isSelectable(listItem: ListItem): Boolean = (listItem as? SelectableItem)?.isSelectable() ?: false

    fun forceShowPrimaryScreen() = showScreen(primaryState!!, true)

    /** Binds [item]'s row again, if it is shown. */
    fun refreshItem(item: ItemOptions) {
        val index = itemsHolder.items.indexOf(item)
        if (index >= 0) itemsHolder.refresh(index)
    }

    fun refreshIfActive() {
        // Only while the section with key 6 is current does the feed take its items from the rows'
        // current order.
        if (state.itemKey == 6) {
            launcher.syncManager.homeFeed.replaceItems(collectSelectableItems())
        }
    }

    fun notifyItemsChanged() = itemsHolder.setItems(state.getChildren())

    fun clearItems() = itemsHolder.clear()

    fun showOverlayScreen() = showScreen(overlayState!!)

    fun requireOverlayState(): AllAppsScreen = overlayState!!

    fun requirePrimaryState(): HomePagePresenter = primaryState!!

    fun showDetailScreen() = showScreen(SelectFavoritesAction(launcher, null))

    /** The notifications of [key] (null: of every app) changed: their rows show it. */
    override fun refreshItems(key: NotificationKey?, removed: Boolean) {
        // A null key rebinds every row; otherwise only that key is wrapped again in both
        // presenters.
        if (key != null) setItems(listOf(key)) else itemsHolder.refresh()
    }

    fun setItems(items: List<NotificationKey>) {
        primaryState!!.wrapItems(items)
        overlayState!!.wrapItems(items)
    }

    fun removeAllItems() {
        // Removes as many rows from the top as the current section reports children for right now.
        itemsHolder.removeRange(0, state.getChildren().size)
    }

    fun hasPreviousState() = state.resolveVisibility()

    val stateId: Int
        get() = state.itemKey

    fun isTransitioning(): Boolean = transitioning

    fun setTransitionLocked(locked: Boolean) {
        transitionLocked = locked
    }

    fun broadcastScreenState() {
        KustomScreenBroadcaster.sendScreenState(launcher.context, state.itemKey)
    }

    fun notifyFirstInfoClicked() {
        // Stops at the first row that is either an InfoItem, which gets launched, or a
        // ManualSearchItem, which gets activated; with neither present, nothing happens.
        for (item in itemsHolder.items) {
            if (item is InfoItem) {
                item.itemInfo.launch(launcher, null, item, null)
                break
            } else if (item is ManualSearchItem) {
                item.activate(null)
                break
            }
        }
    }

    /**
     * Collects selectable shortcut rows' itemInfo in row order without duplicates; the !! throws
     * if a selectable row has no itemInfo.
     */
    fun getActionableItems(): List<ItemInfo> {
        val infoItems = arrayListOf<ItemInfo>()
        for (item in itemsHolder.items) {
            if (item is ShortcutActionHandler) {
                if (item.isSelectable() && !infoItems.contains(item.itemInfo)) {
                    infoItems.add(item.itemInfo!!)
                }
            }
        }
        return infoItems
    }

    fun showHelpScreen() = showScreen(HelpSection(launcher))

    // here be initialization
    fun initPrimaryState() {
        primaryState = HomePagePresenter(launcher, itemsHolder)
        // The overlay is built on top of the primary presenter, so it has to be created second.
        overlayState = AllAppsScreen(launcher, primaryState!!)
    }

    fun onResumeState() {
        state.onDetach()
    }

    fun showSearchScreen() = showScreen(SearchScreen(launcher))

    fun onDestroyState() {
        state.onCreate()
    }

    fun removeRange(start: Int, end: Int) {
        itemsHolder.removeRange(start, end)
    }

    /**
     * Only checks whether a move is allowed and does not move anything: the same index gives
     * false, and otherwise the target row must pass lifecycleHelper and the section's canMove.
     */
    fun moveItem(from: Int, to: Int): Boolean {
        if (from == to) {
            return false
        }
        val listItem = itemsHolder.items[to]
        return launcher.lifecycleHelper.isSelectable(listItem) && state.canMove(from, to)
    }

    fun markNotificationById(id: Long) {
        // Every row whose controller holds the id is notified with payload 3, so several rows can
        // update for one id.
        itemsHolder.items
            .withIndex()
            .filter { (_, item) -> item is ExpandableItemView && item.controller.containsId(id) }
            .forEach { (index, _) -> itemsHolder.notifyItemChangedAt(index, 3) }
    }

    fun relocateItem(from: Int, to: Int) {
        itemsHolder.move(from, to)
    }

    private fun transitionTo(activeSection: ActiveSection) {
        require(!transitioning) { "Updated screen during screen transition" }
        transitioning = true
        // The old section is collapsed, and attach runs on it only if it is focusable.
        state.collapse()
        if (state.isFocusable()) {
            state.attach()
        }
        state = activeSection
        broadcastScreenState()
        if (activeSection.isFocusable()) {
            activeSection.expand()
        }
        // Cleared before initialize, so initialize may itself call showScreen without tripping the
        // require.
        transitioning = false
        state.initialize()
    }

    fun isCurrentSection(activeSection: ActiveSection) = state == activeSection

    fun swapItems(from: Int, to: Int) {
        itemsHolder.move(from, to)
    }

    fun removeItemAt(index: Int) {
        itemsHolder.removeItemAt(index)
    }

    fun addItems(items: List<ListItem>) {
        itemsHolder.addItems(items)
    }

    fun showScreen(section: ActiveSection, force: Boolean = false): Boolean {
        // && binds tighter than ||, so force alone always switches; otherwise the lock must be off
        // and the key must differ, e.g. unlocked with both keys 0 returns false.
        if (force || !transitionLocked && state.itemKey != section.itemKey) {
            transitionTo(section)
            return true
        }
        return false
    }

    fun resetState() {
        state.markExpanded()
    }

    fun refreshMatchingItems(refreshable: RefreshableItem) {
        val itemToCheck = refreshable.itemInfo
        val listItems = itemsHolder.items
        val count = listItems.size
        // With no rows, the range 0..-1 is empty and nothing runs.
        for (index in 0..count - 1) {
            val item = listItems[index]
            if (item is RefreshableItem && item.itemInfo == itemToCheck) {
                item.refresh()
                // Each matching row is refreshed and then notified with payload 1.
                itemsHolder.notifyItemChangedAt(index, 1)
            }
        }
    }

    private var lastHomeKey = 0L

    val presenter: HomePagePresenter?
        get() = primaryState

    /**
     * The home list, where the clock and widget can swap sides.
     */
    val glance: HomePagePresenter
        get() = requirePrimaryState()

    /**
     * An upward swipe on the button opens the app list from the home list.
     */
    fun onSwipeUp(): Boolean {
        // Only from the section with key 0; the result is showScreen's, so it is false while
        // locked.
        if (stateId != 0) return false
        return showOverlayScreen()
    }

    /**
     * A tap on the button opens search from the home and app lists, and goes home elsewhere.
     */
    fun onFabClick() {
        // Keys 0 and 1 open search; any other key returns to the primary screen.
        if (stateId == 0 || stateId == 1) showSearchScreen() else showPrimaryScreen()
    }

    fun onLongPress() {
        IntentLauncher.launch(launcher.mainActivity, LaunchTarget.LAUNCH_SETTINGS)
    }

    /**
     * Shows the app list with its search bar.
     */
    fun showSearchUi() = showOverlayScreen()

    fun refreshSearch() = state.refresh()

    fun setLastHomeKey(time: Long) {
        lastHomeKey = time
    }

    /**
     * Turns on the toolbar of the app list; the search icon then moves into it.
     */
    fun enableToolbarEasterEgg() {
        // Runs only when the key_toolbar preference is false or absent.
        if (!launcher.preferences.getBoolean("key_toolbar", false)) {
            requireOverlayState().toggleToolbar()
        }
    }

    fun onResume() {
        // The section's onDetach runs before its onResume.
        onResumeState()
        state.onResume()
    }

    fun onPause() {
        state.onPause()
    }

    fun getActiveSection(): ActiveSection = state

    fun setActiveSection(section: ActiveSection, force: Boolean) {
        showScreen(section, force)
    }

    /**
     * While a scrollbar selection is active only forced screen changes are applied.
     */
    fun isSelectorActive(): Boolean = transitionLocked

    fun clearSelection() = setTransitionLocked(false)
}
