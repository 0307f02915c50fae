/*
 * Extends ActionHandler with an action on a tile and a selectability check.
 */
package unnamed

interface ShortcutActionHandler : ActionHandler {
    fun handleAction(tile: WidgetTileBase.Tile)
    fun isSelectable(): Boolean
}
