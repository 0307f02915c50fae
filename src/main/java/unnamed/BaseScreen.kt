package unnamed

import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.scrollbar.ScrollSectionList
import dralalio.launcher.util.LayoutInfo
import dralalio.launcher.util.SearchIcon
import kotlinx.coroutines.launch

/**
 * A section whose rows are built in the background each time it is shown or its data changes.
 */
abstract class BaseScreen(
    launcher: LauncherActivity,
    itemKey: Int,
    feedTypes: Array<Int> = arrayOf(),
    parent: ActiveSection? = launcher.lifecycleHelper.state
) : ActiveSection(launcher, itemKey, feedTypes, parent) {

    private var ready = false
    private var dirty = false

    /**
     * Returns the launcher activity itself.
     */
    val appComponent: LauncherActivity
        get() = launcher

    val adapter: WidgetTileBase
        get() = recycler

    val isVisible: Boolean
        get() = isActive

    /**
     * True once the rows were built at least once.
     */
    val isReady: Boolean
        get() = ready

    /**
     * True while a rebuild is pending.
     */
    val isDirty: Boolean
        get() = dirty

    var items: List<ItemOptions>
        get() = getChildren()
        set(value) {
            // A list that casts to MutableList is kept as given, not copied, so later changes by
            // the caller reach the rows.
            hsiList = value as? MutableList<ItemOptions> ?: ArrayList(value)
            // A hidden section only stores the list, without notifying.
            if (isActive) getController().notifyItemsChanged()
        }

    var sections: List<ScrollSectionList.SectionEntry>
        get() = getDecorations()
        set(value) {
            setDecorations(value)
            // The scrollbar refreshes only while the section is shown.
            if (isActive) launcher.scrollbarController.refresh()
        }

    open val searchIcon: SearchIcon?
        get() = null

    open val text: CharSequence
        get() = ""

    abstract suspend fun updateHSIListAndScrollbarAsync()

    fun launchUpdate() {
        // Set before the coroutine starts, so isDirty is true at once.
        dirty = true
        launcher.launch {
            updateHSIListAndScrollbarAsync()
            dirty = false
            // Set only after a rebuild completes. A rebuild that throws leaves both flags
            // unchanged.
            ready = true
        }
    }

    fun refreshSections() = launchUpdate()

    fun updateItems(list: List<ItemOptions>) {
        items = list
    }

    fun updateHSIList(list: List<ItemOptions>) = updateItems(list)

    fun updateSections(list: List<ScrollSectionList.SectionEntry>) {
        sections = list
    }

    fun requireValidId() {
        // A negative key throws IllegalArgumentException.
        require(itemKey >= 0) { "invalid section $itemKey" }
    }

    override fun initialize() {
        super.initialize()
        // While shown, the section is rebuilt when one of its feeds (feedTypes) changes.
        launcher.syncManager.feedListeners.removeListener(this)
        // Together with the removal above, a second initialize still leaves a single registration.
        launcher.syncManager.feedListeners.addListener(this)
        onStart()
    }

    override fun collapse() {
        super.collapse()
        launcher.syncManager.feedListeners.removeListener(this)
        // Released after unregistering, so no feed change starts a rebuild once collapsed.
        release()
    }

    /** Installed apps changed while shown: the rows are rebuilt from the store. */
    override fun onItemsChanged(addedItems: List<ItemInfo>, removedItems: List<ItemInfo>, modifiedItems: List<ItemInfo>) =
        launchUpdate()

    /**
     * Rebuilds the rows when the section is shown.
     */
    open fun onStart() {
        launchUpdate()
    }

    override fun onItemEvent(id: Int) {
        // Any item event rebuilds the whole section. The empty lists carry no detail.
        onListsChanged(emptyList(), emptyList(), emptyList())
    }

    open fun onListsChanged(firstList: List<ItemInfo?>, secondList: List<ItemInfo?>, thirdList: List<ItemInfo?>) {
        launchUpdate()
    }

    open fun onPositionChanged(pos: Int) {}

    open fun onDataUpdated(layoutInfo: LayoutInfo?) {}

    open fun onSectionsChanged(layoutInfo: LayoutInfo) {}

    open fun canDragItems(): Boolean = false

    open fun hasSearchBar(): Boolean = false

    open fun saveIfChanged(): Boolean = false

    open fun onQueryChanged() {
        launchUpdate()
    }

    open fun onOpenSettings(): Boolean = false

    /**
     * Leaves the screen's transient state behind when it stops being shown.
     */
    open fun release() {}

    open fun onDestroy() {
        // Destroy releases the same state that collapse does.
        release()
    }
}
