package unnamed

import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.LayoutInfo

abstract class BaseDialog<DialogModel>(
    protected val host: LauncherActivity,
    val activity: HomeActivity,
    val model: DialogModel
) : LayoutInfo.LayoutListener {

    /**
     * Registers once at construction with false as the second argument; attach() registers again
     * with the default.
     */
    init {
        host.layoutInfo.addListener(this, false)
    }

    private var dismissing = false

    /**
     * Starts the dismissal (onDismissStart) and then ends it (onDismissed); dialogs that animate
     * out override either hook, or this and call it once their animation ends. Runs once.
     */
    open fun dismiss() {
        if (dismissing) return
        dismissing = true
        onDismissStart()
        onDismissed()
    }

    /**
     * Called by the screen manager once this dialog is the current screen.
     */
    open fun onShow() {}

    open fun onDismissStart() {}

    /**
     * Stops the layout callbacks and clears the current screen.
     */
    open fun onDismissed() {
        host.layoutInfo.dispose(this)
        host.screenManager.isShown = false
    }

    open fun refresh() {}

    override fun onLayoutChanged(layout: LayoutInfo) {
        // No-op.
    }

    open fun attach() {
        host.layoutInfo.addListener(this)
    }
}
