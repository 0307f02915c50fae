package dralalio.launcher.savesystem

import android.annotation.SuppressLint
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.SaveDataHolder
import dralalio.launcher.savesystem.sql.IntPair
import dralalio.launcher.util.ErrorReporter
import dralalio.launcher.util.HomeComponent
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.SwitchCaseException
import java.util.Arrays
import unnamed.AppShortcut
import unnamed.DynamicShortcut
import unnamed.ItemInfo
import unnamed.WidgetItem

/**
 * Holds three separately locked stores of launcher items, addressed by an IntPair whose first
 * value is an index or id and whose second value picks the store, plus a cached sorted view of
 * slots and dynamic shortcuts.
 */
class ShortcutManager(private val component: AppComponent, saveData: SaveDataHolder) {
    /**
     * Indexed by each shortcut's slot index; a null entry is an empty or removed slot, and putSlot
     * can replace the array with a larger one.
     */
    private var slots: Array<AppShortcut?>? = null
    /**
     * insertDynamic relies on this list being ordered by record.first for its binary search.
     */
    private var dynamicShortcuts: MutableList<DynamicShortcut>? = null
    private var shortcutInfos: List<WidgetItem>? = null

    /**
     * Filled by getSortedShortcuts and cleared only by clearSortedCache; removals and additions
     * leave it untouched, so callers clear it after changing the stores.
     */
    private var sortedCache: List<ItemInfo>? = null

    init {
        load(saveData)
    }

    fun load(saveData: SaveDataHolder) {
        // The array has room for indices 0 through version, the highest slot index stored.
        slots = arrayOfNulls(saveData.version + 1)
        for (slot in saveData.saves) {
            // Each stored index must lie within 0..version, or this assignment throws.
            slots!![slot.index] = AppShortcut(component, slot)
        }
        dynamicShortcuts = saveData.entries.map { DynamicShortcut(component, it) }.toMutableList()
        shortcutInfos = saveData.widgets.map { WidgetItem(component, it) }
    }

    @Synchronized fun update(pair: IntPair) {
        applyChange(pair)
    }

    /**
     * Not locked as a whole, unlike resolveLocked; each store lookup takes the lock on its own.
     */
    fun resolve(pair: IntPair) = resolveShortcut(pair)

    @Synchronized private fun findInfoById(id: Int) = shortcutInfos!!.find { it.record.first == id }
    @Synchronized fun findDynamicById(id: Int) = dynamicShortcuts!!.find { it.record.first == id }
    @Synchronized fun clearSortedCache() {
        sortedCache = null
    }

    @Synchronized fun removeSlot(i: Int) {
        // An index past the end is ignored, but a negative index throws.
        if (i < slots!!.size)
            slots!![i] = null
    }

    @Synchronized fun copyDynamicShortcuts() = dynamicShortcuts!!.toMutableList()
    @Synchronized fun removeInfo(i: Int) {
        // Builds a new list instead of mutating, so lists handed out earlier keep the removed
        // item.
        shortcutInfos = shortcutInfos!!.filter { it.record.first != i }
    }

    @Synchronized fun removeDynamic(i: Int) {
        dynamicShortcuts!!.removeAll { it.record.first == i }
    }

    private object ShortcutComparator: Comparator<ItemInfo> {
        /**
         * Ascending by id: ids 3 and 7 give -4, so 3 sorts first.
         */
        override fun compare(a: ItemInfo, b: ItemInfo) = a.record.first - b.record.first
    }

    // Non-empty, draggable slots whose component isn't the home component.
    @Synchronized fun getVisibleSlots() = arrayListOf<AppShortcut>().also { list ->
        slots!!.forEach {
            if (it != null && it.isDraggable() &&
                it.appInfo.componentName != HomeComponent.homeComponent)
                list.add(it)
        }
    }

    // Not a copy!
    @Synchronized fun getSortedShortcuts(): List<ItemInfo> {
        // Returns the cached list itself, which does not reflect changes made since it was built.
        if (sortedCache != null)
            return sortedCache!!

        val normal = getVisibleSlots()
        val dynamic = copyDynamicShortcuts()

        return ArrayList<ItemInfo>(normal.size + dynamic.size).also { list ->
            list.addAll(normal)
            list.addAll(dynamic)
            list.sortWith(ItemInfo.getComparator(component))
            sortedCache = list
        }
    }

    @Synchronized fun getInfos(): List<WidgetItem> = shortcutInfos!!.toMutableList()

    // UTILITY

    @Synchronized fun applyAll(list: List<IntPair>) {
        // Applied in list order; an unknown store code throws midway and leaves the earlier
        // removals applied.
        list.forEach { applyChange(it) }
    }

    // pair.second selects the store: 0 = slots, 1 = infos, 2 = dynamic shortcuts.
    @SuppressLint("SwitchIntDef")
    private fun applyChange(pair: IntPair) {
        // For example, IntPair(5, 0) clears slot 5 and IntPair(5, 2) drops dynamic shortcuts with
        // id 5.
        when (pair.second) {
            0 -> removeSlot(pair.first)
            1 -> removeInfo(pair.first)
            2 -> removeDynamic(pair.first)
            else -> throw SwitchCaseException(pair.second)
        }
    }

    @Synchronized fun resolveAll(list: List<IntPair>): List<ItemInfo> {
        // Pairs that resolve to nothing are dropped, so the result can be shorter than the input.
        return list.mapNotNull { resolveShortcut(it) }
    }

    @Synchronized fun resolveLocked(pair: IntPair) = resolveShortcut(pair)

    @SuppressLint("SwitchIntDef")
    private fun resolveShortcut(pair: IntPair): ItemInfo? {
        return when (pair.second) {
            0 -> getSlotAt(pair.first)
            1 -> findInfoById(pair.first)
            2 -> findDynamicById(pair.first)
            else -> throw SwitchCaseException(pair.second)
        }
    }

    @Synchronized fun getSlotAt(i: Int) = getSlot(i)
    private fun getSlot(i: Int): AppShortcut? {
        return if (i < slots!!.size)
            slots!!.get(i)
        else null
    }

    // ADD:

    @Synchronized fun addOrReplace(item: ItemInfo) {
        @Suppress("SwitchIntDef")
        when (item.containerId) {
            // A container id that does not match the item's class fails with a ClassCastException.
            0 -> putSlot(item as AppShortcut)
            2 -> insertDynamic(item as DynamicShortcut)
            else -> throw SwitchCaseException(item.containerId)
        }
    }

    @Synchronized fun putSlot(shortcut: AppShortcut) {
        val index = shortcut.record.first
        if (index >= slots!!.size) {
            // Grow with some headroom.
            val newSize = index + 1 + 10
            slots = Arrays.copyOf(slots!!, newSize)
        }
        slots!![index] = shortcut
    }

    @Synchronized fun insertDynamic(shortcut: DynamicShortcut) {
        // The binary search assumes dynamicShortcuts stays ordered by record id; a
        // non-negative result means an item with the same id is already present.
        val idx = dynamicShortcuts!!.binarySearch(shortcut, idComparator)
        if (idx >= 0) {
            // An item with the same id already exists: report it and replace it.
            val old = dynamicShortcuts!![idx]
            val report = "Shortcut inserted, but overwritten. New: $shortcut Old: $old"
            ErrorReporter.report(RuntimeException(report))
            dynamicShortcuts!![idx] = shortcut
        } else {
            // binarySearch returns -(insertionPoint) - 1 when the id is absent, which is converted
            // back so the list stays ordered.
            dynamicShortcuts!!.add(LauncherUtil.toInsertionIndex(idx), shortcut)
        }
    }

    /**
     * A shallow copy: the array is new, but it holds the same AppShortcut objects.
     */
    @Synchronized fun copySlots() = Arrays.copyOf(slots!!, slots!!.size)

    /**
     * Initialised after the init block has run load, which does not use it.
     */
    private val idComparator = ShortcutComparator
}
