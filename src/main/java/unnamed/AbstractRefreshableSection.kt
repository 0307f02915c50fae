/*
 * Re-checks eligibility whenever its lists, position or layout data change, and registers with the
 * launcher's scrollbar controller once eligible. If the section is visible at that moment, it also
 * pushes its items to the adapter and asks the resource provider to refresh it.
 */
package unnamed

import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.util.LayoutInfo

//Section that registers itself with the scrollbar once it becomes eligible
abstract class AbstractRefreshableSection protected constructor(launcher: LauncherActivity, pageIndex: Int, feedTypes: Array<Int>, parent: ActiveSection) : BaseScreen(launcher, pageIndex, feedTypes, parent) {
    override fun onListsChanged(firstList: List<ItemInfo?>, secondList: List<ItemInfo?>, thirdList: List<ItemInfo?>) = refreshIfEligible()
    override fun onPositionChanged(pos: Int) = refreshIfEligible()

    abstract fun isEligible(): Boolean

    protected open fun registerSelf() {
        val scrollController = launcher.scrollbarController
        requireValidId()
        scrollController.register(this, true)
        if(isVisible) {
            adapter.setItems(items)
            launcher.resourceProvider.refreshIfShown(this)
        }
    }

    override fun onStart() {
        if(!isReady) {
            isEligible()
        }
        super.onStart()
    }

    fun refreshIfEligible() {
        // && binds tighter than ||, so the check runs when the section is ready, or when it is
        // visible and not dirty. Registration then happens only if isEligible() returns true.
        if(isReady || isVisible && !isDirty) {
            if(isEligible()) registerSelf()
        }
    }

    override fun onDataUpdated(layoutInfo: LayoutInfo?) {
        super.onDataUpdated(layoutInfo)
        refreshIfEligible()
    }
}
