package dralalio.launcher.notification

import dralalio.launcher.util.NotificationKey

/**
 * The notifications of one app (package and user). Items of the same group key are kept next to
 * each other, in the order they were first added.
 */
class EntryGroup internal constructor(val key: NotificationKey, private val map: EntryGroupMap) {

    /**
     * Told the key of every group whose items changed. The key is never changed afterwards, so it
     * may be kept.
     */
    interface Listener {
        fun onGroupChanged(key: NotificationKey)
    }

    private val items = ArrayList<NotificationItem>()

    fun getItems(): List<NotificationItem> = items

    /**
     * The notification the app's tile shows: the most important, then the newest, leaving out a
     * group summary while its group has other items.
     */
    fun getPrimary(): NotificationItem? {
        // A summary is left out only while another item shares its group key, so a lone summary
        // can still be chosen. Importance ranks first and whenTime breaks ties, so the later of
        // two equally important items wins. No items gives null.
        return items.filter { !it.isGroupSummary || items.none { other -> other !== it && other.groupKey == it.groupKey } }
            .maxWithOrNull(compareBy<NotificationItem>({ it.importance }, { it.whenTime }))
    }

    /**
     * Drops every item of the app, as when the app is gone.
     */
    fun dispose() {
        map.dispose(this)
    }

    /**
     * Puts the item after the last item of its group key, in place of the item equal to it (same
     * notification key) if there is one. Returns true when the item is new.
     */
    internal fun put(item: NotificationItem): Boolean {
        // The old copy is removed before the position is found, so an update moves the item to the
        // end of its group. Example: re-posting a1 into [a1, b1, a2] gives [b1, a2, a1].
        val replaced = items.remove(item)
        val last = items.indexOfLast { it.groupKey == item.groupKey }
        // An item with a new group key goes at the end.
        items.add(if (last >= 0) last + 1 else items.size, item)
        return !replaced
    }

    internal fun delete(item: NotificationItem): Boolean = items.remove(item)

    internal fun clearItems(): Int {
        // The count is returned so the map can lower its total by it.
        val count = items.size
        items.clear()
        return count
    }
}
