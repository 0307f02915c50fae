/*
 * Shows a searchable list of icons from an icon pack so one can be chosen for an item. Being shown
 * or resumed turns the launcher search bar on; being collapsed or paused turns it off and clears
 * both query fields. Each new query starts a search task that is given the earlier results and the
 * last applied query. Results are taken by onSearchResult, which copies them into the shown list
 * and refreshes. Chosen drawables are passed on to the screen's callback, and drawables are cached
 * by integer key.
 */
package unnamed

import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.LruCache
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.icon.IconPack as IconSource
import dralalio.launcher.icon.IconSection as IconEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CustomIconPicker(
    activity: LauncherActivity,
    private val iconSource: IconSource,
    item: ItemInfo,
    private val sourceItems: List<IconEntry>,
    private val pickerCallback: SelectCustomIconScreen
) : ActiveSection(activity, 12, arrayOf(), pickerCallback),
    IconPickerHost {
    private val searchHelper = QueryMatcher(activity)

    /**
     * Holds at most 100 drawables and evicts the least recently used one when full.
     */
    private val iconCache = LruCache<Int, Drawable>(100)

    override fun cacheIcon(key: Int, drawable: Drawable) {
        iconCache.put(key, drawable)
    }

    private var query: String? = null

    fun isQueryEmpty(): Boolean {
        return TextUtils.isEmpty(query)
    }

    override val iconPack: IconSource
        get() = iconSource

    override fun onPause() {
        super.onPause()
        launcher.resourceProvider.searchVisible.value = false
        launcher.searchBar.isSearchEnabled = false
        // Both queries are cleared so the next visit starts with no search state.
        query = null
        appliedQuery = null
    }

    override fun onResume() {
        super.onResume()
        launcher.searchBar.isSearchEnabled = true
        launcher.resourceProvider.searchVisible.value = true
        launcher.searchBar.searchTag = "custom_icon_search"
    }

    /** Shown or left, the picker sets the search field up as on resume and pause. */
    override fun initialize() {
        super.initialize()
        onResume()
    }

    override fun collapse() {
        super.collapse()
        onPause()
    }

    override fun getCachedIcon(key: Int): Drawable? {
        return iconCache.get(key)
    }

    private var appliedQuery: String? = null

    private var results: List<CustomIconItem> = ArrayList()

    /**
     * Item changes are ignored; the list changes only through search results.
     */
    override fun onSectionsChanged(
        added: List<ItemInfo>,
        removed: List<ItemInfo>,
        changed: List<ItemInfo>
    ) {

    }

    override val editLabel: CharSequence
        get() = query ?: ""

    /** The toolbar keeps the edited item's title while its icons are searched. */
    override val title: CharSequence?
        get() = pickerCallback.editLabel

    /**
     * Never changes, so the picker always reports itself enabled.
     */
    private val searchEnabled: Boolean = true

    override val isEnabled: Boolean get() {
        return searchEnabled
    }

    fun setQuery(q: String) {
        query = q
        // The task gets the previous results and the last applied query along with the new query.
        SearchTask(getController(), this, sourceItems, results, appliedQuery, q, searchHelper)
    }

    fun onSearchResult(result: SearchTask.Result) {
        // Results that arrive after the picker is inactive are dropped, so they cannot overwrite
        // the list.
        if (!isActive) {
            return
        }
        appliedQuery = result.query
        results = result.results
        // The shown list gets its own copy of the results before the view refreshes.
        hsiList = ArrayList(results)
        refresh()
    }

    override fun applyIcon(drawable: Drawable) {
        pickerCallback.applyIcon(drawable)
    }

    /** The row showing [icon] in this picker's results. */
    fun createItem(icon: IconEntry): CustomIconItem = CustomIconItem(getHost(), this, icon)

    /** Runs a search in the component's scope, delivering on the main thread. */
    fun launchSearch(block: suspend CoroutineScope.() -> Unit) {
        getHost().launch(block = block)
    }
}
