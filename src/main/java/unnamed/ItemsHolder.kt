package unnamed

/**
 * A list of items that can be added to, replaced and removed from.
 */
interface ItemsHolder {
    fun addItems(items: List<ItemInfo>)
    fun replaceItems(items: List<ItemInfo>)
    fun hasItems(): Boolean
    /**
     * FeedManager calls this on every registered feed when apps are removed.
     */
    fun removeAndNotify(items: List<ItemInfo>)
}
