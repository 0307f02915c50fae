package unnamed

/**
 * Something the actions of home-list tiles are handed to: the item its actions apply to.
 */
interface ActionHandler {
    /**
     * May be null, so actions check it before applying.
     */
    val itemInfo: ItemInfo?
}
