package unnamed

import android.content.Context
import android.view.View
import android.view.ViewGroup
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.scrollbar.ScrollSection
import dralalio.launcher.scrollbar.ScrollSectionList
import dralalio.launcher.util.IdGenerator
import dralalio.launcher.util.NotificationKey

/**
 * One row of a list shown by WidgetTileBase. The view type picks the row layout, the stable id
 * lets the adapter keep rows apart, and item is the scrollbar section the row belongs to.
 */
abstract class ItemOptions(
    val activity: LauncherActivity,
    val viewType: Int,
    val stableId: Long = IdGenerator.nextId()
) : ExpandableModel {
    /**
     * Starts at 0 and is only changed through setFlags.
     */
    private var flags = 0

    /**
     * The key is the stable id, so a row and its wrapper agree on identity.
     */
    override fun getKey(): Long = stableId
    override fun getFlags(): Int = flags
    override fun setFlags(flags: Int) {
        this.flags = flags
    }

    val context: Context
        get() = activity.context

    /**
     * Read from getScrollbarPolicy each time, so a row overrides the policy and this follows.
     */
    open val item: ScrollSection
        get() = getScrollbarPolicy()

    /**
     * Section type 0 gets no header entry in a ScrollSectionList.
     */
    open fun getScrollbarPolicy(): ScrollSection = ScrollSection(0)

    /**
     * Builds the view holder for this row's view type; rows with their own holder override it.
     */
    open fun createTile(adapter: WidgetTileBase, parent: ViewGroup): WidgetTileBase.Tile =
        adapter.createDefaultTile(viewType, parent)

    /**
     * bind, bindTile and bindViewHolder chain by default. Overriding one level skips those below
     * it unless it calls super.
     */
    open fun bind(tile: WidgetTileBase.Tile) {
        bindTile(tile)
    }

    open fun bindTile(tile: WidgetTileBase.Tile) {
        bindViewHolder(tile)
    }

    open fun bindViewHolder(viewHolder: WidgetTileBase.Tile) {}

    /**
     * Clicks chain the same way: onClick calls onTap unless overridden.
     */
    open fun onClick(tile: WidgetTileBase.Tile, view: View) {
        onTap(tile, view)
    }

    open fun onTap(tile: WidgetTileBase.Tile, view: View) {}

    /**
     * False leaves the long press unconsumed.
     */
    open fun onLongClick(tile: WidgetTileBase.Tile, view: View): Boolean = false

    open fun setLabelsHidden(hidden: Boolean) {}

    /** Grid slots the row's content spans, and how it is laid out. */
    open fun getLeadingSlot(): Int = 0
    open fun getTrailingSlot(): Int = 0
    open fun getLayoutType(): Int = 0

    /** The row was swiped sideways by [offset] of [range] px. */
    open fun onOffsetChanged(offset: Int, range: Int) {}

    /**
     * The same item means the same stable id. Unlike equals, the view type is not compared.
     */
    open fun isSameItem(other: ItemOptions): Boolean = stableId == other.stableId

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ItemOptions) return false
        // hashCode uses the stable id alone, which stays consistent with this.
        return viewType == other.viewType && stableId == other.stableId
    }

    override fun hashCode(): Int = stableId.hashCode()
}

typealias ListItem = ItemOptions

interface SelectableItem {
    fun isSelectable(): Boolean
}

interface RefreshableItem {
    val itemInfo: ItemInfo
    fun refresh()
}

interface InfoItem {
    val itemInfo: ItemInfo
}

/**
 * What a row that can carry a notification badge exposes: the key of the badged app.
 */
interface ChildItem {
    val overlayState: BadgeState
}

class BadgeState(val key: NotificationKey?)

/**
 * Sort keys of the home list: rows are ordered by primaryKey, then secondaryKey.
 */
interface HomeInfoType {
    val primaryKey: Int
    val secondaryKey: Int

    companion object {
        /**
         * The sort order of home cards: clock, widget card, swapped clock, typed cards, then feed.
         */
        const val CLOCK = 0
        const val EXPLANATION = 1
        const val CLOCK_SWAPPED = 2
        const val CARD = 3
        const val FEED = 4
    }
}

/**
 * A card of the home list that is told apart by its type.
 */
interface Typed : HomeInfoType {
    val type: Int

    /**
     * Every typed card shares the primary key CARD and is ordered among the others by its type.
     */
    override val primaryKey: Int
        get() = HomeInfoType.CARD

    override val secondaryKey: Int
        get() = type
}

fun createList(): List<ScrollSectionList.SectionEntry> = emptyList()
