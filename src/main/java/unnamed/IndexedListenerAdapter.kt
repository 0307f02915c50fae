/*
 * Routes item changes, additions and bulk changes to onItemEvent by id, which does nothing unless
 * overridden.
 */
package unnamed

abstract class IndexedListenerAdapter(private val ids: Array<Int>?) : ItemListener {
    /**
     * A null id array matches every id.
     */
    override fun containsId(id: Int): Boolean = ids?.contains(id) ?: true

    override fun onItemChanged(id: Int, item: ItemInfo) = onItemEvent(id)
    override fun onItemAdded(id: Int, item: ItemInfo) = onItemEvent(id)

    override fun onItemsChanged(
        id: Int,
        from: List<ItemInfo>,
        to: List<ItemInfo>,
    ) = onItemEvent(id)

    open fun onItemEvent(id: Int) {}

    /**
     * Only a non-null, empty array counts as empty.
     */
    fun isEmpty(): Boolean = ids?.isEmpty() == true
}
