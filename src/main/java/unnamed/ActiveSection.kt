package unnamed

import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.scrollbar.ScrollSectionList
import dralalio.launcher.util.GoogleButton
import dralalio.launcher.util.LayoutInfo
import android.view.MenuItem
import dralalio.launcher.util.NotificationKey
import java.util.Objects
import android.content.Context

/**
 * Sections compare and hash by itemKey alone. The parent defaults to the lifecycle helper's state
 * at construction time and is not re-read later.
 */
abstract class ActiveSection protected constructor(private val host: LauncherActivity,
                                              val itemKey: Int,
                                              feedTypes: Array<Int>,
                                              private val parent: ActiveSection? = host.lifecycleHelper.state) : IndexedListenerAdapter(feedTypes),
    LayoutInfo.LayoutListener {
    private val controller // selection controller
            : SectionSelector = host.lifecycleHelper
    private var expanded // whether this section is expanded
            = false
    private val parentGroup: WallpaperColors2? = null
    private var menu: MenuItem? = null // menu item for this section
    private var selected // whether this section is selected
            = false
    /**
     * This holds the very list passed to setChildren, not a copy. wrapItems writes into it by
     * index, and getChildren exposes it.
     */
    private var children: MutableList<ItemOptions> = ArrayList(0)
    private var decorations: List<ScrollSectionList.SectionEntry> = createList()
    private val focusable = true

    open fun isFocusable(): Boolean { return focusable }

    open fun getMenu(): MenuItem? {
        return menu
    }

    protected open fun canCollapse(): Boolean { return false }

    open fun isSelected(): Boolean {
        return selected
    }

    open fun isHeaderItem(): Boolean { return false }

    fun getDecorations(): List<ScrollSectionList.SectionEntry> {
        return decorations
    }

    protected fun setDecorations(decorations: List<ScrollSectionList.SectionEntry>) {
        this.decorations = decorations
    }

    protected fun setChildren(children: MutableList<ItemOptions>) {
        this.children = children
    }

    open fun getParentGroup(): WallpaperColors2? {
        return parentGroup
    }

    /**
     * Swaps each ChildItem whose overlayState.key is in the list for its wrapped form, in place,
     * so positions and size never change. Acceptance is checked once before the loop, so every
     * swap in one call either removes the controller's item at that index or none does.
     */
    fun wrapItems(list: List<NotificationKey?>) {
        val accepted = isAcceptedByController()
        var i = 0
        // Caching the size is sound only because the loop assigns by index and never adds or
        // removes children.
        val size = children.size
        while (i < size) {
            val item = children[i]
            if(item is ChildItem) {
                if(list.contains(item.overlayState.key)) {
                    children[i] = host.notificationManager.wrapWithBadge(item)
                    if (accepted) {
                        controller.itemsHolder.refresh(i)
                    }
                }
            }
            i++
        }
    }

    protected fun getController(): SectionSelector {
        return controller
    }

    open fun attach() {
        host.panelController.addSection(this)
    }

    // without a parent the primary screen decides
    open fun resolveVisibility(): Boolean {
        return parent?.let { controller.showScreen(it) } ?: controller.showPrimaryScreen()
    }

    open fun collapse() {
        expanded = false
    }

    fun getChildren(): List<ItemOptions> {
        return children
    }

    protected fun getHost(): LauncherActivity {
        return host
    }

    /**
     * Hides the scrollbar for getSelf(), which subclasses may point at another section, then hands
     * the current children list to the controller.
     */
    open fun initialize() {
        host.scrollbarController.setVisible(getSelf(), false)
        host.resourceProvider.setLabelIcon(this)
        controller.notifyItemsChanged()
    }

    fun isAcceptedByController(): Boolean {
        return controller.isCurrentSection(this)
    }

    override fun onLayoutChanged(layout: LayoutInfo) {}

    open fun canMove(from: Int, to: Int): Boolean {
        return false
    }

    protected open fun getSelf(): ActiveSection {
        return this
    }

    open fun onCreate() {}

    open val isEnabled: Boolean
        get() = true

    open fun onDetach() {}

    protected fun getChildItems(): List<ItemOptions> {
        return children
    }

    protected val context: Context
        get() = host.context

    protected fun isExpanded(): Boolean {
        return expanded
    }

    open fun expand() {
        controller.showScreen(this, false)
    }

    open val title: CharSequence?
        get() = null

    // mark this section as being expanded
    fun markExpanded() {
        expanded = true
    }


    val launcher: LauncherActivity
        get() = host

    protected fun appComponent(): LauncherActivity = host

    /**
     * True while this section is the one the list shows.
     */
    protected val isActive: Boolean
        get() = controller.isCurrentSection(this)

    /**
     * The children list; while this section is current the adapter shows this very list.
     */
    protected var hsiList: MutableList<ItemOptions>
        get() = children
        set(value) {
            children = value
        }

    protected val recycler: WidgetTileBase
        get() = controller.itemsHolder

    /**
     * Shows the current children again if this section is the one on screen.
     */
    open fun refresh() {
        if (isActive) controller.notifyItemsChanged()
    }

    open fun canNavigateBack(): Boolean = parent != null

    /**
     * Returns true when the section handled Back itself.
     */
    open fun onBackPressed(): Boolean = false

    open fun onResume() {
        onResumeHome()
    }

    open fun onPause() {
        onPauseHome()
    }

    open fun onSectionsChanged(added: List<ItemInfo>, removed: List<ItemInfo>, changed: List<ItemInfo>) {}

    open fun onConfigChanged(config: LayoutInfo) {}

    open fun onAttachHome() {}

    open fun onDetachHome() {}

    open fun onPauseHome() {}

    open fun onResumeHome() {}

    open fun getGoogleButton(): GoogleButton? = null

    open fun openGoogleSearch() {}

    open fun canOpenSearch(): Boolean = false

    open fun supportsReorder(): Boolean = false

    open fun onHideLabelsChanged() {}

    open fun onAppsRefresh(): Boolean = false

    open fun createSection(): ActiveSection = this

    override fun toString(): String {
        return "HgT4yRizR+0/fg: $itemKey"
    }

    /**
     * Two distinct instances with the same itemKey are equal, which keeps this consistent with
     * hashCode.
     */
    override fun equals(o: Any?): Boolean {
        return if (this === o) true else o is ActiveSection && itemKey == o.itemKey
    }

    override fun hashCode(): Int {
        return Objects.hash(itemKey)
    }
}
