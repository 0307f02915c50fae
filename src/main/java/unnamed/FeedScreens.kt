package unnamed

import dralalio.launcher.core.LauncherActivity

/**
 * Stands for the screen state before the home list is first shown.
 */
class HomeSection(launcher: LauncherActivity) : ActiveSection(launcher, -1, arrayOf(), null) {
    /**
     * This is the root section, so back never leaves it.
     */
    override fun canNavigateBack(): Boolean = false
}

/**
 * A screen listing the items of one feed, one app row each.
 */
abstract class FeedScreen(
    launcher: LauncherActivity,
    itemKey: Int,
    private val feedType: Int,
    parent: ActiveSection?
) : BaseScreen(launcher, itemKey, arrayOf(feedType), parent) {

    /**
     * A feed type that was never registered yields an empty list rather than failing.
     */
    protected open fun feedItems(): List<ItemInfo> = launcher.syncManager.feeds[feedType]?.itemsView.orEmpty()

    override suspend fun updateHSIListAndScrollbarAsync() {
        // Each update rebuilds every row, each with view type 0.
        updateItems(feedItems().map { AppItem(launcher, 0, it) })
    }
}

/**
 * The apps hidden from the lists (feed 9).
 */
class HelpSection(launcher: LauncherActivity) : FeedScreen(launcher, 7, 9, launcher.lifecycleHelper.state)

/**
 * The favourites (the home feed), in their order; rows are dragged to reorder them and the new
 * order is stored when a drag ends.
 */
class SelectFavoritesAction(launcher: LauncherActivity, parent: ActiveSection?) : FeedScreen(launcher, 6, 4, parent) {

    /**
     * Reads homeFeed directly, so this works even when feed 4 was never registered.
     */
    override fun feedItems(): List<ItemInfo> = launcher.syncManager.homeFeed.itemsView

    override fun canDragItems(): Boolean = true

    override fun supportsReorder(): Boolean = true

    /**
     * Any position may move to any other; none is fixed in place.
     */
    override fun canMove(from: Int, to: Int): Boolean = true
}

/**
 * The apps counted as media players (feed 1).
 */
class EditMediaAction(launcher: LauncherActivity) : FeedScreen(launcher, 10, 1, launcher.lifecycleHelper.state)
