package unnamed

import dralalio.launcher.core.LauncherActivity

/**
 * A source of home-list rows: the items it holds and the row it makes for each.
 */
abstract class Section(private val host: LauncherActivity, private val presenter: HomePagePresenter) {
    /**
     * Orders the rows of different sections on the home list.
     */
    open val providerId: Int
        get() = 0

    fun getLauncher(): LauncherActivity = host

    fun getPresenter(): HomePagePresenter = presenter

    /**
     * Entries may be null.
     */
    abstract fun getItems(): List<ItemInfo?>

    /**
     * Null when the section makes no row for info.
     */
    abstract fun createItem(info: ItemInfo): ItemOptions?

    /**
     * Items whose data changed; sections that cache rows drop them here.
     */
    open fun updateItems(items: List<ItemInfo>) {}
}

abstract class ItemProviderBase(launcher: LauncherActivity, presenter: HomePagePresenter) : Section(launcher, presenter)

abstract class ItemSection(launcher: LauncherActivity, presenter: HomePagePresenter) : Section(launcher, presenter) {
    abstract fun createHsiFor(info: ItemInfo): ItemOptions?

    override fun createItem(info: ItemInfo): ItemOptions? = createHsiFor(info)
}

/**
 * The most used apps on the home list (feed 6), without the ones the user hid from it (feed 7).
 */
class AppsSection(launcher: LauncherActivity, presenter: HomePagePresenter) : ItemProviderBase(launcher, presenter) {
    /**
     * Passed to every IndexedItem this section creates.
     */
    override val providerId: Int
        get() = 1

    private var items: List<ItemInfo> = emptyList()

    /**
     * Loaded at construction, so getItems is filled before the first change notice.
     */
    init {
        reload()
    }

    private fun reload() {
        // A missing feed counts as empty, so nothing is hidden.
        val hidden = getLauncher().syncManager.feeds[7]?.itemsView.orEmpty()
        // Hidden items are matched by equality.
        items = getLauncher().syncManager.feeds[6]?.itemsView.orEmpty().filter { it !in hidden }
    }

    /**
     * The most-used feed or its blacklist changed.
     */
    fun onSectionIndexChanged(type: Int) {
        // Other feed types leave the list as it is.
        if (type == 6 || type == 7) reload()
    }

    override fun getItems(): List<ItemInfo?> = items

    override fun createItem(info: ItemInfo): ItemOptions? {
        val index = items.indexOf(info)
        // For example, info third in the list gives IndexedItem(…, 6, 2, info). Items not in the
        // list get no row.
        return if (index < 0) null else IndexedItem(getLauncher(), providerId, 0, 6, index, info)
    }
}
