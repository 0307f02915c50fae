/*
 * Abstract base for a launcher item backed by an IntPair record, whose first value is the item id
 * and second the container id. Subclasses must call bind before any field is read, because title,
 * type and scroll section are lateinit. setImageAsync either shows the cached icon at once or
 * launches a coroutine on the AppComponent that reads defaultIcon on the IO dispatcher, caches it
 * and notifies the IconTarget. Equality and hashing use only the record, and the companion picks a
 * sort order from a stored preference.
 */
package unnamed

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.savesystem.sql.IntPair
import dralalio.launcher.scrollbar.ScrollSection
import dralalio.launcher.util.NotificationKey
import dralalio.launcher.util.ViewUtils
import java.util.Comparator
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class ItemInfo(
    protected val launcher: AppComponent,
    val notificationKey: NotificationKey,
    val record: IntPair,
) : ItemDisplay {

    protected val context: Context = launcher.context

    lateinit var title: String
        private set

    /**
     * Earliest timestamp at which tryRefresh passes again; the starting 0 lets the first call
     * through.
     */
    private var nextRefreshTime = 0L
    private var imageLoaded = false
    private var _icon: Drawable? = null

    private lateinit var _itemType: String
    private lateinit var _scrollbarInfo: ScrollSection

    /**
     * Rank and priority are kept in atomics, so a value written by setRank or bind on one thread
     * is seen by readers on another.
     */
    private val _rank = AtomicInteger()
    val rank: Int
        get() = _rank.get()

    private val _priority = AtomicInteger()
    val priority: Int
        get() = _priority.get()

    val itemType: String
        get() = _itemType

    val containerId: Int
        get() = record.second

    val scrollbarInfo: ScrollSection
        get() = _scrollbarInfo

    override val isImageLoaded: Boolean
        get() = imageLoaded

    override val isPinned: Boolean
        get() = false

    override val icon: Drawable?
        get() = _icon

    override val label: String
        get() = itemType

    abstract override val defaultIcon: Drawable?

    abstract fun isEditable(): Boolean

    // False for a stored item whose app is no longer on the device.
    open val isInstalled: Boolean
        get() = true

    open fun isDraggable() = true

    /**
     * Throws IllegalStateException when the record id is 0; otherwise returns this so it can be
     * chained.
     */
    fun requireValidId(): ItemInfo {
        check(record.first != 0) { "ItemInfo ID is 0" }
        return this
    }

    open fun setIcon(icon: Drawable?) {
        _icon = icon
    }

    open fun setImageLoaded(imageLoaded: Boolean) {
        this.imageLoaded = imageLoaded
    }

    fun setRank(rank: Int) {
        _rank.set(rank)
    }

    /*
        Allows a refresh at most every 30 min
     */
    fun tryRefresh(timestamp: Long): Boolean {
        // Example: a call at 1,000 returns true and moves the limit to 1,801,000; earlier calls
        // return false and leave the limit unchanged.
        if (timestamp >= nextRefreshTime) {
            nextRefreshTime = timestamp + 30 * 60 * 1000
            return true
        }
        return false
    }

    /*
        Must be called before the item's fields are read
     */
    protected fun bind(
        id: Int,
        itemType: String,
        title: String,
        icon: Drawable?,
        flags: Int,
        scrollbarInfo: ScrollSection,
        rank: Int,
        priority: Int,
    ) {
        // The id must match the record, or bind throws IllegalArgumentException.
        require(id == record.first) { "id doesn't match: $id vs ${record.first}" }
        _itemType = itemType
        this.title = title
        _scrollbarInfo = scrollbarInfo
        _rank.set(rank)
        _priority.set(priority)

        // Goes through the open setters so subclass overrides also see the bound icon; a null icon
        // leaves the item unloaded, so setImageAsync will compute defaultIcon later.
        setIcon(icon)
        setImageLoaded(this.icon != null)
    }

    fun setImageAsync(callback: IconTarget) {
        if (isImageLoaded) {
            callback.showIcon(icon)
        } else callback.setLoadJob(launcher.launch {
            val icon = withContext(Dispatchers.IO) { defaultIcon }
            setIcon(icon)
            setImageLoaded(true)
            // Only the callback is skipped when the job is no longer active; the cached icon still
            // serves the next setImageAsync.
            if (isActive) {
                callback.onIconLoaded(this@ItemInfo.icon)
            }
        })
    }

    abstract fun launch(
        activity: LauncherActivity,
        view: View? = null,
        options: ItemOptions? = null,
        bundle: Bundle? = ViewUtils.createLaunchOptions(view),
    )

    protected fun openItem(activity: LauncherActivity, options: ItemOptions?) {
        launcher.itemActions.open(activity, this, options)
    }

    open fun onRectChanged(activity: LauncherActivity, rect: Rect?, bundle: Bundle?) {}


    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is ItemInfo) {
            return false
        }
        // Two instances with the same record are equal, and hashCode matches.
        return record == other.record
    }

    override fun hashCode(): Int {
        return record.hashCode()
    }

    override fun toString() = "$itemType($record)"

    internal class AlphabeticComparator : Comparator<ItemInfo> {
        override fun compare(lhs: ItemInfo, rhs: ItemInfo): Int {
            // Order: scroll section, then title, then the higher id first; with equal section and
            // title, ids 5 and 9 give 9 - 5 = 4, so 9 sorts first.
            var compareResult = lhs.scrollbarInfo.compareTo(rhs.scrollbarInfo)
            if (compareResult != 0) return compareResult
            compareResult = lhs.title.compareTo(rhs.title)
            if (compareResult != 0) return compareResult
            return rhs.record.first - lhs.record.first
        }
    }

    internal class SmartSortComparator : Comparator<ItemInfo> {
        override fun compare(lhs: ItemInfo, rhs: ItemInfo): Int {
            var compareResult = lhs.scrollbarInfo.compareTo(rhs.scrollbarInfo)
            if (compareResult != 0) return compareResult
            // Higher rank sorts first: lhs rank 3 against rhs rank 7 gives 4, placing rhs ahead;
            // higher priority breaks ties the same way.
            compareResult = rhs.rank - lhs.rank
            if (compareResult != 0) return compareResult
            compareResult = rhs.priority - lhs.priority
            if (compareResult != 0) return compareResult
            compareResult = lhs.title.compareTo(rhs.title)
            if (compareResult != 0) return compareResult
            return rhs.record.first - lhs.record.first
        }
    }

    companion object {
        private val alphabeticComparator = AlphabeticComparator()
        private val smartSortComparator = SmartSortComparator()

        fun getComparator(component: AppComponent): Comparator<ItemInfo> {
            // The preference defaults to true, so smart sort applies unless it is set to false;
            // both comparators are shared single instances.
            return if (component.preferences.getBoolean("dralalio.launcher.key.SMART_SORT", true))
                smartSortComparator else alphabeticComparator
        }
    }
}
