/*
 * Presents an ExpandableModel as a row that stands in for that model, with a NotificationItem
 * controller handling content binding and clicks and the model supplying identity, long presses
 * and scrollbar section. Flags are mirrored: setFlags writes both the model and a local copy, and
 * getFlags reads only the copy. Identity reads use safe casts with fallbacks, except itemInfo and
 * overlayState, which require the model to implement InfoItem and ChildItem.
 */
package dralalio.launcher.notification

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import dralalio.launcher.R
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.scrollbar.ScrollSection
import unnamed.ChildItem
import unnamed.ExpandableItemBase
import unnamed.ExpandableModel
import unnamed.HomeInfoType
import unnamed.InfoItem
import unnamed.ItemOptions
import unnamed.PictureTile
import unnamed.WidgetTileBase
import unnamed.WidgetTileBase.Tile
import unnamed.NotificationAdapter.ComponentBase as Widget

class ExpandableItemView(
    activity: LauncherActivity,
    val model: ExpandableModel,
    val controller: NotificationItem,
    width: Int,
    height: Int
) : ExpandableItemBase(activity, 4, width, height, model.key), HomeInfoType, ChildItem, InfoItem {

    /**
     * Copied once at construction, so a later change made directly on the model is not seen here
     * until setFlags runs.
     */
    private var flags: Int = model.flags

    /**
     * Uses width -1 and height 0 in place of a span size.
     */
    constructor(
        activity: LauncherActivity,
        model: ExpandableModel,
        controller: NotificationItem
    ) : this(activity, model, controller, -1, 0)

    /**
     * Takes the span size from the given item.
     */
    constructor(
        activity: LauncherActivity,
        item: ExpandableItemBase,
        controller: NotificationItem
    ) : this(activity, item, controller, item.spanX, item.spanY)

    init {
        // Wrapping one of these views inside another fails at construction with a
        // RuntimeException.
        if (model is ExpandableItemView) {
            throw RuntimeException()
        }
        // Only sets bit 1; the other bits of spanFlags are kept.
        spanFlags = spanFlags or 1
    }

    override fun setFlags(value: Int) {
        model.flags = value
        flags = value
    }

    override fun getFlags(): Int {
        return flags
    }

    override fun bindTile(tile: Tile) {
        // A tile that is not a Widget throws IllegalArgumentException before anything is bound.
        require(tile is Widget)
        super.bindTile(tile)
        // Collapsed content is set up before the expanded content is bound for this position.
        controller.initCollapsedContent()
        controller.bindExpandedContent(position, tile)
    }

    fun selectItem(tile: Tile) {
        // Unchecked cast, so a non-Widget tile throws ClassCastException.
        controller.bindSmartReply(tile as Widget)
    }

    override fun onClick(tile: Tile, sender: View) {
        // Only the expand button is routed to the picture handler, and that path also requires the
        // tile to be a PictureTile.
        if (sender.id != R.id.expand_button) {
            super.onClick(tile, sender)
            return
        }
        clickHandler.handler.onPictureClick(position, (tile as PictureTile).picture)
    }

    override fun createTile(adapter: WidgetTileBase, parent: ViewGroup): Tile {
        // The view is not attached to parent here; attaching it is left to the caller.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.tile_notification, parent, false)
        return Widget(activity, view)
    }

    /**
     * A tap on the tile opens the notification; a long press acts as on the row it wraps.
     */
    override fun onTap(tile: Tile, view: View) {
        controller.handleClick(view)
    }

    override fun onLongClick(tile: Tile, view: View): Boolean {
        // When the model is not ItemOptions, the long press is reported as not handled.
        return (model as? ItemOptions)?.onLongClick(tile, view) ?: false
    }

    /**
     * The row stands for the row it wraps: the same item and badge key (so it is found to be
     * wrapped again or unwrapped), scrollbar section and home list place.
     */
    override val itemInfo
        get() = (model as InfoItem).itemInfo

    /**
     * Plain cast, so a model that is not a ChildItem throws ClassCastException.
     */
    override val overlayState
        get() = (model as ChildItem).overlayState

    override fun getScrollbarPolicy(): ScrollSection {
        // Falls back to the base policy when the model is not ItemOptions or its item is null.
        return (model as? ItemOptions)?.item ?: super.getScrollbarPolicy()
    }

    /**
     * Both keys read 0 when the model is not a HomeInfoType.
     */
    override val primaryKey: Int
        get() = (model as? HomeInfoType)?.primaryKey ?: 0

    override val secondaryKey: Int
        get() = (model as? HomeInfoType)?.secondaryKey ?: 0

    override fun onStateChanged(height: Int, oldState: Int) {
        // Leaving STATE_SWIPED, height is applied only when cancelNotification(false) returns false.
        if (oldState == ExpandableItemBase.STATE_SWIPED) {
            // This call runs on every exit from STATE_SWIPED; a true result leaves the expander at
            // its current height.
            if (!controller.cancelNotification(false)) {
                expander.setHeight(height)
            }
        } else {
            expander.setHeight(height)
        }
    }
}
