package unnamed

/**
 * Listener of feed changes. A feed only calls a listener that supports its type; a removed item
 * arrives as onItemChanged, an added one as onItemAdded, a replaced list as onItemsChanged.
 */
interface ItemListener {
    fun containsId(id: Int): Boolean

    /**
     * By default, a listener supports exactly the ids it contains.
     */
    fun isSupported(type: Int): Boolean = containsId(type)

    fun onItemChanged(id: Int, item: ItemInfo)

    fun onItemAdded(id: Int, item: ItemInfo)

    /**
     * Unlike the two overloads after it, this one has no default and must be implemented.
     */
    fun onItemsChanged(id: Int, from: List<ItemInfo>, to: List<ItemInfo>)

    /**
     * Apps added, removed and modified in the installed-apps store.
     */
    fun onItemsChanged(addedItems: List<ItemInfo>, removedItems: List<ItemInfo>, modifiedItems: List<ItemInfo>) {}

    /**
     * A single entry of a feed was replaced by another.
     */
    fun onItemReplaced(position: Int, oldItem: ItemInfo, newItem: ItemInfo) {}
}
