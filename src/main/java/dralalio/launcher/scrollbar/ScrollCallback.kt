package dralalio.launcher.scrollbar

import android.graphics.drawable.Drawable
import androidx.lifecycle.MutableLiveData
import dralalio.launcher.R
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.util.LauncherUtil
import unnamed.ActiveSection
import unnamed.InfoItem
import unnamed.ItemInfo
import unnamed.ResourceProvider
import unnamed.SectionSelector

/**
 * Launcher side of the fast scroller: holds the sections of the screen that registered with the
 * scrollbar and whether they stay shown, and acts on what the user picks on the track.
 * The home activity observes [sections] and [visible] and hands them to its [FastScroller].
 */
class ScrollCallback(private val launcher: LauncherActivity,
                     selector: SectionSelector,
                     private val resources: ResourceProvider) {

    /**
     * Holds the shared fallback section, so every caller compares against the same DEFAULT
     * instance.
     */
    object Contract {
        /** Section of entries without a letter of their own. */
        @JvmField
        val DEFAULT: ScrollSection = ScrollSection.ofCharacter("#")
    }

    /**
     * After any refresh this holds a list, never null; it is empty when no section is active.
     */
    val sections = MutableLiveData<List<ScrollSectionList.SectionEntry>?>()
    /**
     * True only with an active section that asked to stay shown while the settings switch is off.
     */
    val visible = MutableLiveData<Boolean?>()

    /** Section of the action tiles (settings, pro, ...), drawn as the settings icon. */
    val actionableItems = ScrollSection(5)

    /** While false (home paused) changes are kept and only pushed by the next [refresh]. */
    var isEnabled = true

    /** Set from the scrollbar view that draws the track. */
    var scroller: FastScroller? = null

    private var activeSection: ActiveSection? = null
    private var shown = false
    /**
     * Read once from preferences; setHidden then changes only this in-memory value.
     */
    private var hidden = launcher.preferences.getBoolean("dralalio.launcher.key.HIDE_SCROLLBAR_IN_HOME", false)
    private var dragging = false
    private val icons = HashMap<Int, Drawable>()
    private var iconColor = 0

    fun getActiveSection(): ActiveSection? = activeSection

    /**
     * Makes [section] the one whose sections the scrollbar shows; [visible] keeps them shown while
     * not dragging.
     */
    fun setVisible(section: ActiveSection, visible: Boolean) {
        activeSection = section
        shown = visible
        refresh()
    }

    /**
     * Registering replaces the active section; only one is held at a time.
     */
    fun register(section: ActiveSection, visible: Boolean) = setVisible(section, visible)

    /** Settings switch: the sections then only show while dragging. */
    fun setHidden(hidden: Boolean) {
        this.hidden = hidden
        refresh()
    }

    fun refresh() {
        if (!isEnabled) return
        val section = activeSection
        // An empty list rather than null, so observers clear the old sections when none is active.
        sections.value = section?.getDecorations() ?: emptyList()
        visible.value = section != null && shown && !hidden
    }

    fun isScrolling(): Boolean = dragging

    fun stopScroll() {
        scroller?.stopScroll()
    }

    /** The rows showing [item] are bound again, so an edited item shows its new icon. */
    fun put(item: ItemInfo, editable: Boolean) {
        if (!editable) return
        val rows = launcher.lifecycleHelper.itemsHolder
        // Every row holding an equal item is bound again, not only the first; rows that are not
        // InfoItem are passed over.
        rows.items.forEachIndexed { index, row ->
            if ((row as? InfoItem)?.itemInfo == item) rows.refresh(index)
        }
    }

    /** Ends a drag at once, without the release animation. */
    fun reset() {
        scroller?.endDrag(false)
    }

    /** The top header was picked: back to the top of the list. */
    fun onHeaderSelected() {
        scroller?.scrollToPosition(0)
    }

    /** The list was scrolled to [section]; a short tick marks each new section. */
    fun onSectionSelected(section: ScrollSection) {
        LauncherUtil.vibrate(launcher.context)
    }

    fun onDragStateChanged(scroller: FastScroller, dragging: Boolean, index: Int) {
        // The scroller that reports a drag becomes the one stopScroll and reset act on.
        this.scroller = scroller
        this.dragging = dragging
        if (dragging) {
            // A scroll still running is stopped as the drag begins, so only the drag moves the
            // list.
            scroller.stopScroll()
        }
    }

    /** Icon of a section that has no letter: the settings icon for type 5, a star otherwise. */
    fun getDrawable(type: Int): Drawable {
        // The handle asks on every draw, so the tinted icons are kept until the colours change.
        val color = resources.themeManager.currentColors.textColor
        // iconColor starts at 0, so the first call with any other colour clears the still empty
        // cache.
        if (color != iconColor) {
            icons.clear()
            iconColor = color
        }
        return icons.getOrPut(type) {
            // Type 5 is the type of actionableItems.
            resources.getIcon(if (type == 5) R.drawable.settings_small else R.drawable.round_star_border_small)
        }
    }
}
