/*
 * Keeps the home page's list of entries (hsiList) in step with feed items, a clock card, an
 * explanation widget card and a notification card, and tells the adapter or recycler about each
 * change only while the section is active. Lookups and insertions use a binary search with
 * ItemPositionComparator, so every entry must be a HomeInfoType and the list is expected to be in
 * primary-key then secondary-key order. The constructor builds the list from the media, favorites
 * and apps sections, in that order, before it sets initialized, and only then registers its
 * listeners. Feed callbacks gather the affected items into a UniqueArrayList and run each one
 * through updateItem, which inserts, replaces, moves or removes one entry. After every batch a
 * most-used explanation prompt is dispatched.
 */
package unnamed

import android.content.SharedPreferences
import dralalio.launcher.R
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.imported.ClockWidget
import dralalio.launcher.notification.NotificationDotsController
import dralalio.launcher.notification.NotificationItem
import dralalio.launcher.util.ErrorReporter
import dralalio.launcher.util.GoogleButton
import dralalio.launcher.util.HomeUtil
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.LayoutInfo
import dralalio.launcher.util.MessageDispatcher
import dralalio.launcher.util.UniqueArrayList
import java.util.Collections

class HomePagePresenter(launcher: LauncherActivity, private val adapter: WidgetTileBase)
    : ActiveSection(launcher, 0, INDICES_FOR_SECTIONS, null),
        ClockWidget.TickListener, ItemListener, GlanceController.GlanceListener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        PurchaseModel.PurchaseListener,
        PurchaseModel.MessageListener {

    companion object {
        private val INDICES_FOR_SECTIONS = arrayOf(4, 6, 9, 1, 7)
    }

    private val sections: List<Section>
    /**
     * The clock entry last placed by refreshClockWidget. removeClockItem finds it by equality, and
     * toggleClockWidgetSwap removes it.
     */
    private var clockHsi: ClockHsi? = null
    /**
     * The current explanation card, or null. setExplanation replaces it, or removes it when given
     * null.
     */
    private var explanationCard: ExplanationCard? = null
    /**
     * The current notification card. setNotificationInfo releases it before building or removing
     * one.
     */
    private var notificationCard: MediaTile? = null
    /**
     * Mirrors the SWAP_CLOCK_WITH_WIDGET preference. It is passed to every new ClockHsi and
     * written back by toggleClockWidgetSwap.
     */
    private var swapClockWithWidget: Boolean = false
    private var googleButton: GoogleButton? = null

    val appsSection: AppsSection
    val messageDispatcher: MessageDispatcher

    private val favoritesSection: IndexedItemProvider
    private val mediaSection: MediaSuggestionsController
    private val positionComparator: ItemPositionComparator
    private val hsiMapper: NotificationDotsController

    /**
     * Applied to each entry as it is created. Existing entries change only when refreshClockLabels
     * is called with force.
     */
    private var hideDesktopLabels: Boolean = false
    /**
     * Stays false until reloadItems has built the first list, so updateItem and the feed callbacks
     * do nothing during construction.
     */
    private var initialized: Boolean = false

    init {
        favoritesSection = IndexedItemProvider(launcher, this)
        appsSection = AppsSection(launcher, this)
        mediaSection = MediaSuggestionsController(launcher, this)
        messageDispatcher = MessageDispatcher(launcher, this)
        // Wraps each section entry with its notification badge before the entry joins the list.
        hsiMapper = launcher.notificationManager
        // The order matters: findHsiFor and reloadItems ask the sections in this order, and the
        // first section that creates an entry for an item wins.
        sections = listOf(
                mediaSection,
                favoritesSection,
                appsSection
        )
        val preferences = launcher.preferences
        swapClockWithWidget = preferences.getBoolean("dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET", false)
        positionComparator = ItemPositionComparator()
        googleButton = createGoogleButton()
        hideDesktopLabels = appComponent().preferences.getBoolean("dralalio.launcher.key.HIDE_DESKTOP_LABELS", false)
        launcher.menuController.addListener(this)
        launcher.syncManager.feedListeners.addListener(this)
        // Builds the list before initialized is set and before any listener is added, so no
        // callback can see a half-built list.
        reloadItems()
        initialized = true
        startMessages()
        launcher.clock.addListener(this)
        launcher.shortcutHelper.observe(this as PurchaseModel.MessageListener)
        launcher.shortcutHelper.addListener(this as PurchaseModel.PurchaseListener)
        launcher.preferences.registerOnSharedPreferenceChangeListener(this)
        launcher.resourceProvider.refreshIfShown(this)
        // The widget the user places, replaces or removes is the home widget card.
        launcher.widgetHost.addWidgetListener(object : dralalio.launcher.widget.WidgetHost.WidgetListener {
            override fun onWidgetChanged(widget: WidgetItem?) = setExplanation(widget)
        })
        onAttachHome()
        mediaSection.refreshSuggestions()
    }

    private fun createGoogleButton(): GoogleButton? {
        if (appComponent().preferences.getBoolean("dralalio.launcher.key.GOOGLE_BUTTON", false)) {
            val drawable = appComponent().context.getDrawable(R.drawable.ic_google)
            if (drawable != null) return GoogleButton(drawable)
        }
        return null
    }

    /**
     * Returns true when the list changed. The old entry is found by a linear scan on itemInfo
     * equality, and the new one is built by findHsiFor. With no new entry the old one is removed.
     * With no old entry the new one is inserted. When the search lands on the old position, the
     * entry is replaced in place; otherwise it is moved.
     */
    private fun updateItem(item: ItemInfo): Boolean {
        if (!initialized) return false
        val active = isActive
        val hsiList = hsiList
        var oldInfo: ItemOptions? = null
        var newHsi = findHsiFor(item)
        val oldPosition: Int
        var newPosition: Int
        // Also captures the matching entry in oldInfo, which the move branch compares against.
        oldPosition = hsiList.indexOfFirst { e ->
            if (e is InfoItem) {
                if (e.itemInfo == item) {
                    oldInfo = e
                    return@indexOfFirst true
                }
            }
            return@indexOfFirst false
        }
        if (newHsi == null) {
            if (oldInfo != null) {
                hsiList.removeAt(oldPosition)
                if (active) adapter.notifyItemRemoved(oldPosition)
                return true
            }
            return false
        }
        // Converts the search result to an index. A hit at index 3 stays 3; a miss with
        // insertion point 3 returns -4, which becomes 3.
        newPosition = LauncherUtil.toInsertionIndex(findHsiIndex(newHsi!!, hsiList))
        if (oldInfo == null) {
            hsiList.add(newPosition, newHsi!!)
            if (active) {
                adapter.notifyItemInserted(newPosition)
            }
        } else if (oldPosition == newPosition) {
            hsiList[oldPosition] = newHsi!!
            if (active) {
                adapter.notifyItemChanged(oldPosition)
            }
        } else {
            val comparatorResult = positionComparator.compare(oldInfo!!, newHsi)
            hsiList.removeAt(oldPosition)
            // If the old entry sorts before the new one, removing it shifts the later indices down
            // by one. For example, with the old entry at 2 and an insertion point of 5, the new
            // entry goes in at 4.
            if (comparatorResult < 0) newPosition--
            hsiList.add(newPosition, newHsi!!)
            if (active) {
                recycler.moveItem(oldPosition, newPosition)
            }
        }
        return true
    }

    private fun updateItems(items: List<ItemInfo>) {
        for (i in items) {
            updateItem(i)
        }
    }

    /**
     * Appends entries section by section. Each item is checked only against the entries that
     * earlier sections added, through hsiListSize, which is fixed before the section's loop. Then
     * the explanation and clock cards are placed.
     */
    private fun reloadItems() {
        this.hsiList = ArrayList()
        for (s in sections) {
            val hsiListSize = hsiList.size
            for (i in s.getItems().filterNotNull()) {
                var j = 0
                while (j < hsiListSize) {
                    val e = hsiList[j]
                    if (e is InfoItem && e.itemInfo == i) {
                        break
                    }
                    j++
                }
                if (j == hsiListSize) {
                    val baseHsi = s.createItem(i)
                    if (baseHsi != null) {
                        val newHsi = hsiMapper.wrapWithBadge(baseHsi)
                        if (hideDesktopLabels) newHsi.setLabelsHidden(true)
                        hsiList.add(newHsi)
                    }
                }
            }
        }
        // A feed explanation item takes precedence over the widget host's current widget.
        setExplanation(appComponent().syncManager.feedListeners.explanationItem ?: appComponent().widgetHost.currentWidget)
        refreshClockWidget()
    }

    private fun showMostUsedExplanation() {
        messageDispatcher.dispatch(PromptType.MOST_USED_EXPLANATION)
    }

    /**
     * A non-null explanation must be a WidgetItem, or the cast throws. placeHsi replaces an entry
     * with the same keys, so setting an explanation twice keeps one card.
     */
    private fun setExplanation(explanation: ItemInfo?) {
        if (explanation == null) {
            if (explanationCard != null) {
                placeHsi(explanationCard!!, false)
                explanationCard = null
            }
        } else {
            explanationCard = ExplanationCard(appComponent(), explanation as WidgetItem)
            placeHsi(explanationCard!!, true)
        }
    }

    override fun getGoogleButton(): GoogleButton? {
        return googleButton
    }

    fun refreshClockWidget() {
        // A new ClockHsi is built on every call, using the current layout items and swap flag.
        // placeHsi then replaces the old entry if their keys match.
        val clockHsi = ClockHsi(appComponent(), swapClockWithWidget, appComponent().layoutInfo.items)
        placeHsiAndExplain(clockHsi, true)
        this.clockHsi = clockHsi
    }

    override fun openGoogleSearch() {
        HomeUtil.openGoogleSearch(appComponent().context)
    }

    /**
     * Removes the entry through the recycler rather than from hsiList directly. If the list is
     * non-empty and holds no clock entry, an error is reported instead.
     */
    fun removeClockItem() {
        val hsiList = hsiList
        val count = hsiList.size
        for (i in 0..count - 1) {
            val h = hsiList[i]
            if (h == clockHsi) {
                recycler.removeItemAt(i)
                return
            }
        }
        if (!hsiList.isEmpty()) {
            ErrorReporter.report(RuntimeException("ClockHSI not found, hsiList: " + hsiList))
        }
    }

    override fun canOpenSearch(): Boolean {
        HomeUtil.prepareSearch(appComponent().context)
        return true
    }

    fun setGoogleButton(googleButton: GoogleButton?) {
        this.googleButton = googleButton
    }

    /**
     * Does nothing when there is no explanation card or the card is not in the list.
     */
    fun removeExplanationItem() {
        val explanationHsi = explanationCard
        if (explanationHsi != null) {
            val hsiList = hsiList
            val count = hsiList.size
            for (i in 0..count - 1) {
                val h = hsiList[i]
                if (h == explanationHsi) {
                    recycler.removeItemAt(i)
                    return
                }
            }
        }
    }

    override fun onDetachHome() {
        super.onDetachHome()
        appComponent().syncManager.feedListeners.removeListener(this)
    }

    fun startMessages() {
        messageDispatcher.start()
    }

    override fun onPauseHome() {
        super.onPauseHome()
        // The scrollbar is turned off while the home page is paused and turned back on and
        // refreshed on resume.
        appComponent().scrollbarController.isEnabled = false
    }

    override fun onResumeHome() {
        super.onResumeHome()
        appComponent().scrollbarController.isEnabled = true
        appComponent().scrollbarController.refresh()
    }

    override fun onPurchaseFailed() {
        messageDispatcher.dispatch(PromptType.PURCHASE_FAILED)
    }

    override fun supportsReorder(): Boolean {
        return false
    }

    fun toggleClockWidgetSwap() {
        if (clockHsi != null) {
            // The current clock entry is removed before the flag flips; refreshClockWidget then
            // inserts one built with the new flag.
            placeHsi(clockHsi!!, false)
        }
        swapClockWithWidget = !swapClockWithWidget
        appComponent().preferences.edit().putBoolean("dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET", swapClockWithWidget).apply()
        refreshClockWidget()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Only the Google button key is handled here. The hide-labels preference is read again by
        // refreshClockLabels.
        when(key) {
            "dralalio.launcher.key.GOOGLE_BUTTON" -> {
                setGoogleButton(createGoogleButton())
            }
        }
    }

    override fun onHideLabelsChanged() {
        HomeUtil.updateLabels(appComponent().context)
    }

    override fun onGlanceChanged() {
        refreshClockWidget()
    }

    override fun onAppsRefresh(): Boolean {
        appComponent().scrollbarController.refresh()
        return true
    }

    override fun createSection(): ActiveSection {
        return appComponent().lifecycleHelper.state
    }

    override fun onItemReplaced(position: Int, oldItem: ItemInfo, newItem: ItemInfo) {
        when(position) {
            // Only a replacement reported at position 5 updates the explanation card; every other
            // position is ignored.
            5 -> setExplanation(newItem)
        }
    }

    fun onItemsUpdated(items: List<ItemInfo>) {
        updateItems(items)
        showMostUsedExplanation()
    }

    override fun onNewYearEvent(purchase: PurchaseModel.ComponentBase) {
        messageDispatcher.dispatch(PromptType.NEW_YEAR)
    }

    /**
     * Changes nothing in the list. It only notifies the adapter for an entry already present: with
     * payload 2 when insert is true, and with a full item change otherwise.
     */
    fun placeNotification(notificationHsi: MediaTile, insert: Boolean) {
        val hsiListIndex = findHsiIndex(notificationHsi, hsiList)
        if (hsiListIndex < 0) {
            return
        }
        if (insert) {
            adapter.notifyItemChanged(hsiListIndex, 2)
        } else {
            adapter.notifyItemChanged(hsiListIndex)
        }
    }

    /**
     * Orders entries by primaryKey, then secondaryKey, using subtraction. Primary keys 3 and 5
     * give -2. Primary keys 4 and 4 with secondary keys 1 and 7 give -6. An argument that is not a
     * HomeInfoType makes the cast throw.
     */
    class ItemPositionComparator : Comparator<ItemOptions> {
        override fun compare(h1: ItemOptions, h2: ItemOptions): Int {
            val h1t = h1 as HomeInfoType
            val h2t = h2 as HomeInfoType
            val primaryDiff = h1t.primaryKey - h2t.primaryKey
            if (primaryDiff == 0) return h1t.secondaryKey - h2t.secondaryKey
            return primaryDiff
        }
    }

    /**
     * Only HomeInfoType entries can be ordered by the comparator, so any other type is rejected by
     * throwing. If no matching entry exists, add inserts the entry and false leaves the list as it
     * is. If one exists, add replaces it and false removes it.
     */
    private fun placeHsi(hsi: ItemOptions, add: Boolean) {
        if (hsi !is HomeInfoType) {
            throw RuntimeException()
        }
        val active = isActive
        val hsiListIndex = findHsiIndex(hsi, hsiList)
        if (hsiListIndex < 0) {
            if (!add) return
            val absoluteHsiListIndex = LauncherUtil.toInsertionIndex(hsiListIndex)
            hsiList.add(absoluteHsiListIndex, hsi)
            if (active) {
                adapter.notifyItemInserted(absoluteHsiListIndex)
            }
        } else {
            if (add) {
                // An entry that compares equal replaces the old one, even when it is a different
                // object.
                hsiList[hsiListIndex] = hsi
                if (active) {
                    adapter.notifyItemChanged(hsiListIndex)
                }
            } else {
                hsiList.removeAt(hsiListIndex)
                if (active) {
                    adapter.notifyItemRemoved(hsiListIndex)
                }
            }
        }
    }

    fun setNotificationInfo(pair: NotificationDotsController.ControllerEntryPair?) {
        // The old card is released even when a new one replaces it straight away.
        notificationCard?.release()
        if (pair != null) {
            // The new card takes the old card's slot when their keys match; otherwise it is
            // inserted at its own position.
            notificationCard = MediaTile(appComponent(), pair)
            placeHsi(notificationCard!!, true)
        } else if (notificationCard != null) {
            placeHsi(notificationCard!!, false)
            notificationCard = null
        }
    }

    fun updateNotificationCard(update: NotificationItem) {
        notificationCard?.setNotificationState(update)
    }

    override fun onConfigChanged(config: LayoutInfo) {
        super.onConfigChanged(config)
        refreshClockWidget()
    }

    override fun onUpdate() {
        // The clock is rebuilt only while this section is the recycler's active section.
        if (recycler.activeSection == this) {
            refreshClockWidget()
        }
    }

    /**
     * Every clock refresh goes through here, so each one also dispatches the most-used explanation
     * prompt.
     */
    fun placeHsiAndExplain(hsi: ItemOptions, add: Boolean) {
        placeHsi(hsi, add)
        showMostUsedExplanation()
    }

    /**
     * Rechecks the items of the affected feed, the inserted item itself, and the home feed items,
     * unless the feed type is 6. UniqueArrayList keeps each item from being processed twice.
     */
    override fun onItemAdded(feedType: Int, info: ItemInfo) {
        if (!initialized) return
        mediaSection.onDeviceStateChanged(feedType)
        appsSection.onSectionIndexChanged(feedType)
        val toUpdate = UniqueArrayList<ItemInfo>()
        // The `!!` throws if the feed map has no feed for feedType.
        toUpdate.addAll(appComponent().syncManager.feeds[feedType]!!.itemsView)
        toUpdate.add(info)
        if (feedType != 6) {
            toUpdate.addAll(appComponent().syncManager.homeFeed.itemsView)
        }
        onItemsUpdated(toUpdate)
    }

    /**
     * Returns the index of an entry with equal keys, or -(insertion point) - 1 when none exists,
     * as Collections.binarySearch does. The result is reliable only if the list is in comparator
     * order.
     */
    private fun findHsiIndex(hsi: ItemOptions, list: List<ItemOptions>): Int {
        return Collections.binarySearch(list, hsi, positionComparator)
    }

    /**
     * Returns the first entry a section creates for the item, badge-wrapped and with labels hidden
     * if needed. If no section accepts the item, it returns null, and updateItem then removes the
     * item's entry.
     */
    private fun findHsiFor(info: ItemInfo): ItemOptions? {
        for (s in sections) {
            val baseHsi = s.createItem(info) ?: continue
            val newHsi = hsiMapper.wrapWithBadge(baseHsi)
            if (hideDesktopLabels) newHsi.setLabelsHidden(true)
            return newHsi
        }
        return null;
    }

    /**
     * Without force, only the flag changes, and it affects entries created later. With force,
     * every existing entry is updated and the recycler is refreshed if the section is active.
     */
    fun refreshClockLabels(force: Boolean) {
        hideDesktopLabels = appComponent().preferences.getBoolean("dralalio.launcher.key.HIDE_DESKTOP_LABELS", false)
        if (force) {
            val hsiList = hsiList
            for (hsi in hsiList) hsi.setLabelsHidden(hideDesktopLabels)
            if (isActive) recycler.refresh()
        }
    }

    /**
     * Same as insertion: the removed item, no longer in its feed's items, disappears when
     * updateItem finds no entry for it.
     */
    override fun onItemChanged(feedType: Int, info: ItemInfo) {
        if (!initialized) return
        mediaSection.onDeviceStateChanged(feedType)
        appsSection.onSectionIndexChanged(feedType)
        val toUpdate = UniqueArrayList<ItemInfo>()
        // The `!!` throws if there is no feed for feedType.
        toUpdate.addAll(appComponent().syncManager.feeds[feedType]!!.itemsView)
        toUpdate.add(info)
        if (feedType != 6) {
            toUpdate.addAll(appComponent().syncManager.homeFeed.itemsView)
        }
        onItemsUpdated(toUpdate)
    }

    override fun onItemsChanged(feedType: Int, from: List<ItemInfo>, to: List<ItemInfo>) {
        if (!initialized) return
        // The base class handles the change first, before the section updates and the per-item
        // checks.
        super<ActiveSection>.onItemsChanged(feedType, from, to)
        mediaSection.onDeviceStateChanged(feedType)
        appsSection.onSectionIndexChanged(feedType)
        // Both the old and new items are rechecked, so items that dropped out of the feed lose
        // their entries.
        val toUpdate = UniqueArrayList<ItemInfo>(to.size)
        toUpdate.addAll(from)
        toUpdate.addAll(to)
        if (feedType != 6) {
            toUpdate.addAll(appComponent().syncManager.homeFeed.itemsView)
        }
        onItemsUpdated(toUpdate)
    }

    override fun onItemsChanged(addedItems: List<ItemInfo>, removedItems: List<ItemInfo>, modifiedItems: List<ItemInfo>) {
        if (!initialized) return
        // Removed items only trigger a recycler refresh, and only while active. Their entries are
        // not recomputed here.
        if (isActive && !removedItems.isEmpty()) {
            recycler.refresh()
        }
        if (!modifiedItems.isEmpty()) {
            // Each section receives the modified items before updateItem calls findHsiFor on them.
            for (s in sections) {
                s.updateItems(modifiedItems)
            }
            val forUpdate = UniqueArrayList<ItemInfo>()
            forUpdate.addAll(modifiedItems)
            forUpdate.addAll(appComponent().syncManager.homeFeed.itemsView)
            onItemsUpdated(forUpdate)
        }
    }

    /**
     * Moves the clock card to the other side of the widget card.
     */
    fun swapSides() = toggleClockWidgetSwap()
}
