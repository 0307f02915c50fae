package unnamed

import dralalio.launcher.core.LauncherActivity

/**
 * Registered on the component's event bus when the user opens the New Year card. It follows no
 * feed: the card only needs it to stay registered for the rest of the session.
 */
class NewYearListener(launcher: LauncherActivity) : ItemListener {

    /**
     * Claims no id and ignores every change, as this listener follows no feed.
     */
    override fun containsId(id: Int): Boolean = false

    override fun onItemChanged(id: Int, item: ItemInfo) {}

    override fun onItemAdded(id: Int, item: ItemInfo) {}

    override fun onItemsChanged(id: Int, from: List<ItemInfo>, to: List<ItemInfo>) {}
}
