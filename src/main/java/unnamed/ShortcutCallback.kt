package unnamed

import dralalio.launcher.core.ExtendedAppComponent

/**
 * Collects the saved shortcuts a background task added, changed or removed, and applies them to the
 * item index and the feeds on the main thread in [dispatch].
 */
class ShortcutCallback(private val launcher: ExtendedAppComponent) {
    private val added = ArrayList<ItemInfo>()
    private val removed = ArrayList<SaveEntry>()

    fun add(item: ItemInfo) {
        added.add(item)
    }

    fun addRemoved(entry: SaveEntry) {
        removed.add(entry)
    }

    fun dispatch() {
        // With nothing collected, the sorted cache and the feeds are left alone.
        if (added.isEmpty() && removed.isEmpty()) return
        val saveManager = launcher.saveManager
        // Looked up before removeDynamic, which would leave nothing to find. Ids with no item are
        // left out.
        val removedItems = removed.mapNotNull { saveManager.findDynamicById(it.id) }
        removed.forEach { saveManager.removeDynamic(it.id) }
        added.forEach { saveManager.addOrReplace(it) }
        saveManager.clearSortedCache()
        launcher.syncManager.onAppsRemoved(removedItems)
    }
}
