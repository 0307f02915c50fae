package unnamed

import android.view.View
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.scrollbar.ScrollSection
import dralalio.launcher.util.IdGenerator

/**
 * A row that shows one launchable item: a tap launches it, a long press opens its details.
 */
abstract class AppItemBase(
    launcher: LauncherActivity,
    viewType: Int,
    val info: ItemInfo,
    id: Long = IdGenerator.idForShortcut(info)
) : ItemOptions(launcher, viewType, id), InfoItem, SelectableItem, RefreshableItem, ChildItem {

    /**
     * Hidden labels use GONE, so the label takes no space.
     */
    private var labelsHidden = false

    override val itemInfo: ItemInfo
        get() = info

    /**
     * Badges follow the item's notification key.
     */
    override val overlayState: BadgeState
        get() = BadgeState(info.notificationKey)

    override fun getScrollbarPolicy(): ScrollSection = info.scrollbarInfo

    override fun isSelectable(): Boolean = true

    /**
     * Nothing to reload, because the row binds straight from info.
     */
    override fun refresh() {}

    override fun setLabelsHidden(hidden: Boolean) {
        labelsHidden = hidden
    }

    override fun bindViewHolder(viewHolder: WidgetTileBase.Tile) {
        // Only icon tiles get a label and an image. Other holders skip this part.
        if (viewHolder is WidgetTileBase.IconTile) {
            viewHolder.labelView.text = info.label
            viewHolder.labelView.visibility = if (labelsHidden) View.GONE else View.VISIBLE
            // The image arrives later, into the same holder.
            info.setImageAsync(viewHolder)
        }
        if (viewHolder is WidgetTileBase.BadgeViewHolder) {
            // Item rows never show the menu view.
            viewHolder.menuView.visibility = View.GONE
        }
    }

    override fun onTap(tile: WidgetTileBase.Tile, view: View) {
        info.launch(activity, view, this)
    }

    override fun onLongClick(tile: WidgetTileBase.Tile, view: View): Boolean {
        // On a list that is reordered by dragging, a long press starts the drag instead.
        if (activity.lifecycleHelper.state.supportsReorder()) return false
        // Opens the details from the pressed view. Returning true consumes the long press.
        IconPackTransition.launchFromView(activity, view, info)
        return true
    }

    /**
     * Ignores the class: rows of different classes over equal info count as the same item when
     * diffing, though equals tells them apart.
     */
    override fun isSameItem(other: ItemOptions): Boolean = other is AppItemBase && other.info == info

    /**
     * Equal only for the same concrete class and equal info. hashCode uses info alone, which stays
     * consistent with this.
     */
    override fun equals(other: Any?): Boolean =
        this === other || other is AppItemBase && other.javaClass == javaClass && other.info == info

    override fun hashCode(): Int = info.hashCode()
}

/**
 * An app row of the all-apps list, sorted under its first letter.
 */
class AppItem(launcher: LauncherActivity, viewType: Int, item: ItemInfo) : AppItemBase(launcher, viewType, item)

/**
 * An item row of the home list, sorted by the section that made it and then by its index there.
 */
open class HomeInfoHsi(
    launcher: LauncherActivity,
    item: ItemInfo,
    override val primaryKey: Int,
    override val secondaryKey: Int,
    viewType: Int = 0
) : AppItemBase(launcher, viewType, item), HomeInfoType {
}

/**
 * Home row of an item held by a feed, placed after the feeds of lower type.
 */
class IndexedItem(
    launcher: LauncherActivity,
    provId: Int,
    feedId: Int,
    feedType: Int,
    index: Int,
    item: ItemInfo
) : HomeInfoHsi(launcher, item, HomeInfoType.FEED + provId, feedId * 1000 + index)
