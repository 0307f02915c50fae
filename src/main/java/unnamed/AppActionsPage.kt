package unnamed

import dralalio.launcher.core.LauncherActivity

/**
 * Lists the actions (shortcuts) of one app, one row each.
 */
class AppActionsPage(
    launcher: LauncherActivity,
    private val app: ItemInfo,
    private val actions: List<ItemInfo>
) : BaseScreen(launcher, 16) {

    /**
     * The page is titled with the app's label.
     */
    override val title: CharSequence?
        get() = app.label

    override suspend fun updateHSIListAndScrollbarAsync() {
        // One row per action, in the given order, all with view type 0.
        updateHSIList(actions.map { HsiItem(launcher, it, 0) })
    }
}
