/*
 * Hands out Long ids from fixed blocks keyed by enum ordinal, section type or position, list
 * index, or a shortcut's packed record. It also keeps two atomic counters for generated ids.
 */
package dralalio.launcher.util

import dralalio.launcher.scrollbar.ScrollSection
import java.util.concurrent.atomic.AtomicLong
import unnamed.ActionTile
import unnamed.ItemInfo
import unnamed.PromptType

// Fixed id blocks start at 262144 (2^18); generated ids start at 262790.
object IdGenerator {

    private val primaryCounter = AtomicLong(262790L)

    /**
     * Independent of the primary counter and starts at 0, so its ids can overlap the fixed blocks.
     */
    private val secondaryCounter = AtomicLong()

    fun nextId(): Long = primaryCounter.getAndIncrement()

    fun nextSecondaryId(): Long = secondaryCounter.getAndIncrement()

    fun idForIndex(index: Int): Long = index + 262656L

    fun idForShortcut(itemInfo: ItemInfo): Long {
        // Packs first into the low 12 bits and second above them; for example, (5, 2) gives 5 +
        // 8192 = 8197.
        return itemInfo.record.let {
            // The container is shifted 12 bits; item ids at or above 4096 would overlap its bits.
            (it.first + (it.second shl 12)).toLong()
        }
    }

    fun idForShortcutWithFlag(itemInfo: ItemInfo): Long = idForShortcut(itemInfo) or 0x10000L

    fun idForType(type: PromptType): Long = type.ordinal + 262272L

    fun idForKind(kind: ActionTile.Action): Long = kind.ordinal + 262144L

    /**
     * A type-3 section at position 0..127 gets a fixed id, so position 5 gives 262533. Other
     * positions take a fresh counter id that differs on each call.
     */
    fun idForKey(key: ScrollSection): Long = when {
        key.type == 3 -> {
            val index = key.position
            if (index in 0..127) {
                index + 262528L
            } else nextId()
        }
        else -> {
            key.type + 262400L
        }
    }

}
