package dralalio.launcher.notification

import dralalio.launcher.util.NotificationKey

/**
 * The notification groups by app. Each group is stored under the key of its first item, never
 * under a key a caller goes on changing, and every change is reported to the listener.
 */
class EntryGroupMap(private val listener: EntryGroup.Listener) {

    private val groups = HashMap<NotificationKey, EntryGroup>()

    private var itemCount = 0

    val entries: Set<Map.Entry<NotificationKey, EntryGroup>> get() = groups.entries

    operator fun get(key: NotificationKey): EntryGroup? = groups[key]

    /**
     * Adds the item, or replaces the one with the same notification key.
     */
    fun add(item: NotificationItem) {
        // The group key is item.notificationInfo, so every item with an equal notificationInfo
        // shares one group.
        val group = groups.getOrPut(item.notificationInfo) { EntryGroup(item.notificationInfo, this) }
        if (group.put(item)) {
            // Only new items are counted, so baseSize stays equal to the sum of the group sizes.
            itemCount++
        }
        listener.onGroupChanged(group.key)
    }

    fun remove(item: NotificationItem) {
        val group = groups[item.notificationInfo] ?: return
        if (group.delete(item)) {
            itemCount--
            if (group.getItems().isEmpty()) {
                // An emptied group is dropped, so isEmpty is true only when no items are left.
                // After that, get returns null for the key the listener receives.
                groups.remove(group.key)
            }
            listener.onGroupChanged(group.key)
        }
    }

    /**
     * The number of items in all groups.
     */
    fun baseSize(): Int = itemCount

    fun isEmpty(): Boolean = groups.isEmpty()

    fun clear() {
        // The keys are copied because the listeners are told only after the map has been cleared.
        val keys = ArrayList(groups.keys)
        groups.clear()
        itemCount = 0
        for (key in keys) {
            listener.onGroupChanged(key)
        }
    }

    internal fun dispose(group: EntryGroup) {
        // Acts only on the group stored under its key, so a stale group cannot remove its
        // replacement or subtract its items twice.
        if (groups[group.key] !== group) return
        groups.remove(group.key)
        itemCount -= group.clearItems()
        listener.onGroupChanged(group.key)
    }
}
