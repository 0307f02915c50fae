/*
 * Builds the item list for the launcher's search screen from the typed query. setQuery stores the
 * text, and updateHSIListAndScrollbarAsync then builds either the empty-query list (suggestions
 * store, pinned slots, caller shortcuts) or a query list (matching app and shortcut items,
 * shortcut search results, stored suggestions) on Dispatchers.Default and hands it to
 * updateHSIList. Results arriving through onComplete are kept in searchResults and trigger
 * launchUpdate, so the next build can add their suggestions. ShortcutItems are reused across
 * builds through an id-keyed LRU cache. The search bar is switched on at construction and off in
 * release.
 */
package unnamed

import android.text.TextUtils
import android.util.LruCache
import dralalio.launcher.R
import dralalio.launcher.core.LauncherActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import ninja.sesame.lib.bridge.v1.SearchResults
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.SuggestOnComplete
import java.util.concurrent.atomic.AtomicInteger

class SearchScreen(
        launcher: LauncherActivity
) : BaseScreen(launcher, 5, arrayOf(9)),
        SuggestOnComplete {

    private val enabled = true

    private val suggestionsStore = SuggestionsStore(launcher, launcher.iconDatabase)
    private val syncManager = launcher.syncManager

    private var searchResults: SearchResults? = null

    /**
     * Holds up to 10 ShortcutItems keyed by shortcut id, so a shortcut that reappears across
     * rebuilds maps to the same item and keeps its id.
     */
    private val shortcutCache = LruCache<String, ShortcutItem>(10)
    /**
     * incrementAndGet makes the first id 1 and keeps ids distinct when lists are built on
     * background threads.
     */
    private val idCounter = AtomicInteger(0)

    private val matcher = QueryMatcher(launcher)

    override var text = ""
        private set

    override val isEnabled get() = enabled

    fun isQueryEmpty() = text.isEmpty()

    /**
     * A title brings in the toolbar, whose search field then takes the focus.
     */
    override val title: CharSequence?
        get() = context.getText(R.string.search_title)

    override fun hasSearchBar() = true

    init {
        // The typed text reaches this screen from now until release().
        launcher.searchBar.isSearchEnabled = true
    }

    override fun release() {
        super.release()
        launcher.searchBar.isSearchEnabled = false
        // Nonempty typed text is handed back to the search bar before this screen clears it.
        if (!TextUtils.isEmpty(text)) launcher.searchBar.query = text
        text = ""
    }

    override fun onComplete(results: SearchResults) {
        // Since && binds tighter than ||, results are taken when none are stored, or when their
        // iter is higher and their query term differs; e.g. stored iter 2 for "ab" is replaced by
        // iter 3 for "abc" but kept against iter 3 for "ab".
        val currentResults = searchResults
        // Do nothing if there are newer results available.
        if (currentResults == null
                || currentResults.iter < results.iter
                && currentResults.queryTerm != results.queryTerm) {
            searchResults = results
            launchUpdate()
        }
    }

    private fun findMatch(
            item: ItemInfo,
            query: String,
            firstRun: Boolean
    ): SearchMatch? {

        // Single-character queries only match at the start of the title.
        if (firstRun && !item.title.startsWith(query)) {
            return null
        }

        // The match position is where the query first occurs; e.g. query "ma" gives 0 for "maps"
        // and 1 for "gmail".
        val index = item.title.indexOf(query)
        return if (index == -1) null else SearchMatch(item, index)
    }

    class SearchMatch(val item: ItemInfo, private val position: Int) : Comparable<SearchMatch> {
        override fun compareTo(other: SearchMatch): Int {
            // Ascending order puts earlier occurrences first; positions are never negative, so the
            // subtraction cannot overflow.
            return position - other.position
        }
    }

    override suspend fun updateHSIListAndScrollbarAsync() {
        val newHsiList = when {
            text.isEmpty() -> getEmptyQueryHsiList()
            else -> getSearchHsiList(text)
        }
        // A null list means the build was cancelled, so the current list stays.
        if (newHsiList != null) updateHSIList(newHsiList)
    }

    private suspend fun getEmptyQueryHsiList(): List<ItemOptions> = withContext(Dispatchers.Default) {
        val pinnedIds = launcher.recentApps.pinnedIds
        val callerShortcuts = launcher.shortcutManager.shortcuts
        // With nothing pinned and no caller shortcuts, even the suggestions store is left out.
        if (pinnedIds.isEmpty() && callerShortcuts.isEmpty()) {
            return@withContext ArrayList<ItemOptions>(0)
        }

        val feedItemSet = syncManager.itemInfos.priorityItems
        val newHsiList = arrayListOf<ItemOptions>()
        newHsiList.add(suggestionsStore)

        // Always 1 here: the suggestions store is the only entry before the slot and shortcut
        // items.
        val searchMatchCount = newHsiList.size

        for (item in pinnedIds
                .map { launcher.saveManager.getSlotAt(it) }
                .filter {
                    // Pinned slots that are empty, not draggable or already among the priority
                    // items are skipped.
                    it != null
                            && it.isDraggable()
                            && !feedItemSet.contains(it)
                }
                .mapNotNull { HsiItem(launcher, it!!, 3) }
        ) {
            newHsiList.add(item)
        }

        for (s in callerShortcuts) {
            // Adjacency 1 marks the first entry after the suggestions store; later entries get 0.
            val adjacency = if (newHsiList.size == searchMatchCount) 1 else 0
            toShortcutItem(s)?.let {
                newHsiList.add(HsiItem(launcher, it, adjacency))
            }
        }

        return@withContext newHsiList
    }

    fun setQuery(query: String) {
        text = query
        onQueryChanged()
    }

    private suspend fun getSearchHsiList(
            queryTerm: String
    ): List<ItemOptions>? {
        // Snapshots the field so the whole build uses one set of results even if onComplete
        // replaces it meanwhile.
        val searchResults = searchResults
        return withContext(Dispatchers.Default) {

            val query = matcher.normalize(queryTerm)
            // True only when the stored results were produced for this normalized query, so their
            // suggestions apply.
            val sameQuery = searchResults != null && searchResults.queryTerm == query
            val firstRun = query.length == 1

            val appMatches = syncManager.itemInfos.appItems
                    .map { findMatch(it, query, firstRun) }
                    .filterNotNull()
                    .sorted()
            val shortcutMatches = syncManager.itemInfos.shortcutItems
                    .map { findMatch(it, query, firstRun) }
                    .filterNotNull()
                    .sorted()
            // Cancellation is checked after the matching scans and again after the shortcut
            // search, so a stale query yields null instead of a list.
            if (!isActive) return@withContext null

            // This screen is passed as the SuggestOnComplete only when the stored results belong
            // to another query; for the same query null is passed and the stored suggestions are
            // reused below.
            val results = when {
                // Single-character queries don't search shortcuts.
                firstRun -> null
                else -> launcher.shortcutManager.search(query, if (sameQuery) null else this@SearchScreen)
            }
            if (!isActive) return@withContext null

            val newHsiList = arrayListOf<ItemOptions>()
            newHsiList.add(suggestionsStore)
            val searchMatchCount = newHsiList.size

            // App matches first, then shortcut items, shortcut results and suggestions.
            for (item in appMatches.mapNotNull { it.item }) {
                newHsiList.add(HsiItem(launcher, item, if (newHsiList.size == searchMatchCount) 1 else 0))
            }
            for (item in shortcutMatches.mapNotNull { it.item }) {
                // Shortcut items always get adjacency 2, whatever their place in the list.
                newHsiList.add(HsiItem(launcher, item, 2))
            }
            for (s in results?.shortcutResults?.mapNotNull {
                toShortcutItem(it)
            } ?: emptyList<ShortcutItem>()) {
                newHsiList.add(HsiItem(launcher, s, if (newHsiList.size == searchMatchCount) 1 else 0))
            }
            for (item in if (sameQuery) searchResults!!.suggestions.mapNotNull {
                toShortcutItem(it)
            } else emptyList<ShortcutItem>()) {
                newHsiList.add(HsiItem(launcher, item, if (newHsiList.size == searchMatchCount) 1 else 0))
            }

            // A size of 1 means only the suggestions store is present; text is nonempty on this
            // path, so queryTerm[0] exists.
            if (newHsiList.size == 1 && queryTerm[0] != '/') {
                // Nothing matched: offer a manual search for the query.
                newHsiList.add(ManualSearchItem(launcher, queryTerm))
            }

            return@withContext newHsiList
        }
    }

    private fun toShortcutItem(s: SesameShortcut): ShortcutItem? {
        val id = s.id

        // Shortcuts without an id produce no item and are never cached.
        if (id != null) {
            val existing = shortcutCache[id]
            if (existing != null) {
                return existing
            }
        }

        // A cache miss creates an item with a fresh id and stores it, evicting the least recently
        // used entry past 10.
        return if (id == null) null else ShortcutItem(launcher, s, nextId())
                .also { shortcutCache.put(s.id, it) }
    }

    private fun nextId(): Int = idCounter.incrementAndGet()

    companion object
}
