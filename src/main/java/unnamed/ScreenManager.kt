package unnamed

import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.ui.HomeActivity

/**
 * Shows the in-launcher dialogs: builds a [ScreenItem]'s dialog on the attached home screen and
 * keeps it as [HomeActivity.currentScreen] until it is dismissed.
 */
class ScreenManager(private val launcher: LauncherActivity) {

    /**
     * Null until attach; show, isShown and openSettings do nothing while it is null.
     */
    private var activity: HomeActivity? = null

    fun attach(activity: HomeActivity) {
        this.activity = activity
        // The handler reads this.activity when it runs, so it uses the home screen attached then.
        // CONFIGURE_SHORTCUT casts the item to LegacyShortcutItem and throws ClassCastException on
        // any other item; other requests are ignored.
        launcher.sessionTracker.requestHandler = { request, item ->
            when (request) {
                SearchRequest.CONFIGURE_SHORTCUT ->
                    this.activity?.let { launcher.tasks.startCreateShortcut(it, item as LegacyShortcutItem) }
            }
        }
    }

    /**
     * Does nothing while no home screen is attached or when the item builds no dialog.
     */
    fun show(item: ScreenItem) {
        val home = activity ?: return
        val dialog = item.createItem(home) ?: return
        // Set before onShow, so isShown is already true while onShow runs.
        home.currentScreen = dialog
        dialog.onShow()
    }

    /**
     * True while a dialog is the current screen; setting false forgets it.
     */
    var isShown: Boolean
        get() = activity?.currentScreen != null
        set(value) {
            // Setting true does nothing.
            if (!value) activity?.currentScreen = null
        }

    fun openSettings() {
        activity?.openSettings()
    }

    /**
     * Rebinds the home list so the widget row takes its new height.
     */
    fun onWidgetResized() {
        launcher.lifecycleHelper.itemsHolder.notifyDataSetChanged()
    }
}
