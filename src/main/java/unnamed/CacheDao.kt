/*
 * Room data access for the shortcuts table, whose rows are SaveEntry objects; Room generates each
 * query from its annotation. Rows whose action column is 0 count as platform shortcuts, and the
 * legacy lookups select every other action.
 */
package unnamed

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

/**
 * The saved shortcuts (SaveEntry). Action 0 is a platform shortcut; other actions are legacy.
 */
@Dao
abstract class CacheDao {

    @Query("SELECT * FROM shortcuts")
    abstract fun getEntries(): List<SaveEntry>

    /**
     * Returns only the ids of rows whose action equals type, in a form that deleteIds accepts.
     */
    @Query("SELECT id FROM shortcuts WHERE `action` = :type")
    abstract fun getIdsByType(type: Int): List<Int>

    @Query("DELETE FROM shortcuts WHERE id IN (:ids)")
    abstract fun deleteIds(ids: List<Int>)

    @Insert
    abstract fun insertEntries(entries: List<SaveEntry>)

    @Insert
    abstract fun insert(entry: SaveEntry)

    @Update
    abstract fun update(entry: SaveEntry)

    @Query("SELECT * FROM shortcuts WHERE id = :id")
    abstract fun getSavedEntry(id: Int): SaveEntry?

    @Query("DELETE FROM shortcuts WHERE id = :id")
    abstract fun removeEntry(id: Int)

    /**
     * Legacy rows for one component and user; rows with action 0 are excluded.
     */
    @Query("SELECT * FROM shortcuts WHERE packageName = :packageName AND className = :className AND user = :user AND `action` != 0")
    abstract fun getLegacyShortcuts(packageName: String, className: String, user: Long): List<SaveEntry>

    /**
     * Tests the pinned bit with a bitwise AND, so rows match whatever other flag bits they carry;
     * the constant is spliced into the SQL when the code is compiled.
     */
    @Query("SELECT * FROM shortcuts WHERE packageName = :packageName AND className = :className AND user = :user AND (flags & ${SaveEntry.FLAG_PINNED}) != 0")
    abstract fun getPinnedItems(packageName: String, className: String, user: Long): List<SaveEntry>

    /**
     * Null when no row has the key.
     */
    @Query("SELECT id FROM shortcuts WHERE `key` = :key")
    abstract fun getIdByKey(key: String): Int?

    @Query("SELECT id FROM shortcuts WHERE packageName = :packageName AND `key` = :key")
    abstract fun getId(packageName: String, key: String): Int?

    @Query("SELECT * FROM shortcuts WHERE packageName = :packageName AND user = :user AND title = :label LIMIT 1")
    abstract fun getSavedItemFor(packageName: String, user: Long, label: String): SaveEntry?

    @Query("SELECT * FROM shortcuts WHERE user IN (:users) AND `action` != 0")
    abstract fun getShortcutsForUsers(users: List<Long>): List<SaveEntry>

    /**
     * Room runs this getter's query again on each read.
     */
    @get:Query("SELECT * FROM shortcuts WHERE `action` != 0")
    abstract val allLegacyShortcuts: List<SaveEntry>
}
