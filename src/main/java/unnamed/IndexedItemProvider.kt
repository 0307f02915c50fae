/*
 * Supplies the sync manager's home feed as this provider's items, and wraps any item found in that
 * feed in an IndexedItem that records its position there.
 */
package unnamed

import dralalio.launcher.core.LauncherActivity

class IndexedItemProvider(activity: LauncherActivity, presenter: HomePagePresenter) :
    ItemProviderBase(activity, presenter) {

    /**
     * Read once at construction, so every later lookup and listing uses this same feed object.
     */
    private val feed: FeedData = activity.syncManager.homeFeed

    override fun createItem(info: ItemInfo): IndexedItem? {
        val index = feed.indexOfItem(info)
        // A negative index means the feed does not hold this item, so no IndexedItem is made for
        // it.
        return if (index < 0) null
        else IndexedItem(
            launcher = getLauncher(),
            provId = providerId,
            feedId = 0,
            feedType = 8,
            index = index,
            item = info
        )
    }

    override fun getItems(): List<ItemInfo?> = feed.itemsView
}
