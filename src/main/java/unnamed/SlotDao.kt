package unnamed

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

/**
 * The saved feeds. A feed of type t holds the rows with ids from t * 65536 on, one per position.
 */
@Dao
abstract class SlotDao : SavedItemDao {

    @Query("DELETE FROM feeds WHERE id >= :rangeStart AND id < :excludedRangeEnd")
    abstract override fun removeRange(rangeStart: Int, excludedRangeEnd: Int)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract override fun insert(value: DbEntry)

    @Query("DELETE FROM feeds")
    abstract override fun clearAll()

    @Query("SELECT * FROM feeds WHERE id >= :from AND id < :to ORDER BY `order`")
    abstract override fun findInRange(from: Long, to: Long): Array<DbEntry>

    @Query("SELECT MAX(id) FROM feeds")
    abstract override fun getMaxId(): Long

    /**
     * Replaces the stored feed of this type by items, in their order. Feeds are stored by type
     * alone, so flags are not kept.
     */
    @Transaction
    open fun save(type: Int, flags: Int, items: List<ItemInfo>) {
        val start = feedStart(type)
        removeRange(start, start + FEED_SIZE)
        items.forEachIndexed { i, item ->
            insert(DbEntry((start + i).toLong(), item.record, i.toLong()))
        }
    }

    /**
     * The stored records of the feed of this type, in order.
     */
    fun load(type: Int): List<DbEntry> {
        val start = feedStart(type).toLong()
        return findInRange(start, start + FEED_SIZE).toList()
    }

    companion object {
        const val FEED_SIZE = 0x10000
        fun feedStart(type: Int) = type * FEED_SIZE
    }
}
