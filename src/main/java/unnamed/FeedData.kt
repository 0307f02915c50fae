/*
 * Holds a feed's list of items and keeps it in step with listeners, parent feeds and storage.
 * Every write goes through the items setter, which also mirrors the list into an atomic reference
 * that itemsView reads. addItems appends only absent items, tells listeners that support the type,
 * removes those items from each parent feed, then saves on the IO dispatcher when shouldSave
 * allows. replaceItems swaps the whole list, and both removal paths filter out matching items
 * before saving. Equality depends on type alone.
 */
package unnamed

import dralalio.launcher.core.AppComponent
import dralalio.launcher.util.ErrorReporter
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

open class FeedData(
    feedManager: FeedManager,
    appComponent: AppComponent,
    type         : Int,
    flags        : Int,
    items        : List<ItemInfo> = emptyList()
) : BaseFeed(
    feedManager    = feedManager,
    appComponent   = appComponent,
    type           = type,
    flags          = flags
),
    ItemsHolder,
    Iterable<ItemInfo> {

    /**
     * The private setter is the only write path, so cachedItems matches items after every
     * assignment.
     */
    var items      = items
        private set(value) {
            field = value
            cachedItems.set(value)
        }
    private var parentFeeds: List<FeedData>? = null
    /**
     * Mirrors items through the private setter so itemsView reads the latest list atomically.
     */
    private val cachedItems = AtomicReference(items)

    init {
        // Only feeds built with flags 0 register here, and replaceItems uses the same test to
        // decide whether listeners hear of a swap.
        if (flags == 0) {
            feedManager.register(this)
        }
    }

    /**
     * Removes only the entries of toRemove that are present: for items [a,b,c] and toRemove [b,d],
     * the result is [a,c] and only b is reported. It returns without saving when the list is empty
     * or nothing matches.
     */
    private fun updateItems(toRemove: List<ItemInfo>, notify: Boolean) {
        val items = items
        if (items.isEmpty()) {
            return
        }
        val removed = toRemove.filter { it in items }
        if (removed.isEmpty()) {
            return
        }
        removed.forEach {
            it.requireValidId()
        }
        this.items = items.filter { it !in removed }
        // Listeners get onItemChanged rather than an add or remove callback, and only for types
        // they support.
        if (notify) {
            removed.forEach { item ->
                eventBus.listeners.forEach { listener ->
                    if (listener.isSupported(type)) {
                        listener.onItemChanged(type, item)
                    }
                }
            }
        }
        save()
    }

    private fun notifyParents(items: List<ItemInfo>) {
        // Each parent removes these items and notifies its own listeners, and this goes no further
        // than one level.
        parentFeeds?.forEach { feed ->
            feed.removeAndNotify(items)
        }
    }

    open fun shouldSave(): Boolean = true

    private fun save() {
        if (shouldSave()) {
            val items = items
            val message = "Save feed: $this"
            // The list is captured before launching, so the coroutine saves it as it stood at this
            // call. Failures are reported and never reach the caller.
            appComponent.launch(Dispatchers.IO) {
                try {
                    appComponent.database.slotDao.save(type, flags, items)
                }
                catch (e: Exception) {
                    ErrorReporter.report(e)
                }
            }
        }
    }

    val typeName: String
        get() = when (type) {
            1 -> "Media"
            2 -> "Imported"
            4 -> "Favorites"
            5 -> "Home widget"
            6 -> "Most used"
            7 -> "Most used blacklist"
            9 -> "Blacklist"
            else                      -> "feedType: $type"
        }

    override fun addItems(items: List<ItemInfo>) {
        val orig = this.items
        // Presence is judged by equals: adding [b,d] to [a,b] gives [a,b,d], with events only for
        // d.
        val toAdd = items.filter { it !in orig }
        if (toAdd.isEmpty()) {
            return
        }
        toAdd.forEach { it.requireValidId() }
        val newItems = orig + toAdd
        this.items = newItems
        toAdd.forEach { item ->
            eventBus.listeners.forEach { listener ->
                if (listener.isSupported(type)) {
                    listener.onItemAdded(type, item)
                }
            }
        }
        notifyParents(toAdd)
        save()
    }

    override fun replaceItems(items: List<ItemInfo>) {
        val orig = this.items
        // Copies the argument, so later changes by the caller do not reach items.
        val newItems = ArrayList(items)
        newItems.forEach { it.requireValidId() }
        this.items = newItems
        if (flags == 0) {
            eventBus.listeners.forEach { listener ->
                if (listener.isSupported(type)) {
                    listener.onItemsChanged(type, orig, newItems)
                }
            }
        }
        val toAdd = newItems.filter { it !in orig }
        notifyParents(toAdd)
        save()
    }

    open fun removeItems(items: List<ItemInfo>) {
        // Removes items without sending any listener events, unlike removeAndNotify.
        updateItems(items, false)
    }

    override fun hasItems(): Boolean = items.isNotEmpty()

    fun copyItems(): List<ItemInfo> {
        return ArrayList(items)
    }

    fun assignItems(items: List<ItemInfo>) {
        // Sets the list with no id checks, events, parent updates or save.
        this.items = items
    }

    override fun equals(obj: Any?): Boolean {
        // Feeds with the same type are equal even if their flags or items differ, and hashCode
        // returns type to match.
        return (obj is FeedData) && obj.type == this.type
    }

    override fun hashCode(): Int {
        return type
    }

    val itemsView: List<ItemInfo> get() = cachedItems.get() ?: emptyList()

    fun setParentFeeds(parents: List<FeedData>) {
        this.parentFeeds = parents
    }

    override fun removeAndNotify(items: List<ItemInfo>) {
        updateItems(items, true)
    }

    override fun toString(): String {
        return "$typeName: ${this.items}"
    }

    override fun iterator() = items.iterator()

    fun indexOfItem(item: ItemInfo): Int {
        return items.indexOf(item)
    }

    fun containsItem(item: ItemInfo): Boolean {
        return items.contains(item)
    }
}
