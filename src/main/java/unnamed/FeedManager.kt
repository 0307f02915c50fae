package unnamed

import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.SaveDataHolder
import dralalio.launcher.savesystem.ShortcutManager

/**
 * Holds the feeds, each loaded from its stored records and resolved through the item index. The
 * stored feeds are read here at construction, so building this blocks on the database like
 * SaveDataHolder does.
 */
class FeedManager(
    private val component: AppComponent,
    private val saveManager: ShortcutManager,
    saveData: SaveDataHolder,
) {
    /**
     * Keyed by feed type, so registering a second feed of one type replaces the first. The order
     * is the order of registration.
     */
    private val registered = LinkedHashMap<Int, FeedData>()
    private val slotDao = saveData.database.slotDao

    /**
     * Each load queries the database synchronously, one feed per type, in the order declared here.
     */
    val media = load(1)
    private val imported = load(2)
    val favorites = load(4)
    private val homeWidget = load(5)
    val mostUsed = load(6)
    val mostUsedBlacklist = load(7)
    val blacklist = load(9)

    init {
        // An item added to a feed leaves the feeds listed as its parents.
        favorites.setParentFeeds(listOf(mostUsed))
        mostUsedBlacklist.setParentFeeds(listOf(mostUsed))
        blacklist.setParentFeeds(listOf(favorites, mostUsed))
    }

    private fun load(type: Int): FeedData {
        val records = slotDao.load(type).map { it.database }
        // Feeds built here are not put into registered. Only register() adds feeds there, and
        // onAppsRemoved reaches only registered feeds.
        return FeedData(this, component, type, 0, saveManager.resolveAll(records))
    }

    fun register(feed: FeedData) {
        registered[feed.type] = feed
    }

    /**
     * The registered feeds by type.
     */
    val feeds: Map<Int, FeedData>
        get() = registered

    /**
     * The favourites (type 4), listed in their order on the home screen.
     */
    val homeFeed: FeedData
        get() = favorites

    /**
     * Where the feeds report their changes: the component's event bus.
     */
    val feedListeners = FeedListeners()

    inner class FeedListeners {
        // Listeners are kept on the component's event bus. Removal goes straight to the bus's
        // listener list.
        fun addListener(listener: ItemListener) = component.eventBus.addListener(listener)

        fun removeListener(listener: ItemListener) {
            component.eventBus.listeners.remove(listener)
        }

        /**
         * The item of the home widget feed (type 5), if it holds one.
         */
        val explanationItem: ItemInfo?
            get() = homeWidget.items.firstOrNull()
    }

    /**
     * A snapshot of the items search looks through.
     */
    val itemInfos: ItemInfos
        get() = ItemInfos(
            (favorites.items + mostUsed.items).toSet(),
            saveManager.getVisibleSlots(),
            saveManager.copyDynamicShortcuts()
        )

    /**
     * priorityItems is a set, so an item in both favourites and most-used counts once.
     */
    class ItemInfos(
        val priorityItems: Set<ItemInfo>,
        val appItems: List<ItemInfo>,
        val shortcutItems: List<ItemInfo>,
    )

    /**
     * Called after apps were removed from the device: they leave every feed.
     */
    fun onAppsRemoved(removed: List<ItemInfo>) {
        // An empty removal list skips the pass, so no feed is told anything.
        if (removed.isNotEmpty()) {
            registered.values.forEach { it.removeAndNotify(removed) }
        }
    }
}
