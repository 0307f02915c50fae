package unnamed

import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.LayoutInfo

abstract class BaseDialog<DialogModel>(
    protected val host: LauncherActivity,
    protected val activity: HomeActivity,
    val model: DialogModel
) : LayoutInfo.LayoutListener {

    /**
     * Registers once at construction with false as the second argument; attach() registers again
     * with the default.
     */
    init {
        host.layoutInfo.addListener(this, false)
    }

    fun dismiss() {
        host.dialogState.isShown = false
    }

    abstract fun refresh()

    override fun onLayoutChanged(layout: LayoutInfo) {
        // No-op.
    }

    open fun attach() {
        host.layoutInfo.addListener(this)
    }
}
