package unnamed

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * The installed-app rows (SaveSlot) and the launch sessions.
 */
@Dao
abstract class SessionDao {

    /**
     * The highest app slot index, or null while no app is stored.
     */
    @Query("SELECT MAX(`index`) FROM apps")
    abstract fun getMaxIndex(): Int?

    @Query("SELECT * FROM apps")
    abstract fun getSaves(): Array<SaveSlot>

    /**
     * Rows keep the package name in address and the user serial in endTime.
     */
    @Query("SELECT * FROM apps WHERE address = :packageName AND endTime = :userSerial")
    abstract fun getSaves(packageName: String, userSerial: Long): Array<SaveSlot>

    /**
     * REPLACE: a slot whose index is already stored overwrites that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun putSave(slot: SaveSlot)

    /**
     * Removing an index with no row does nothing.
     */
    @Query("DELETE FROM apps WHERE `index` = :index")
    abstract fun removeSave(index: Int)

    /**
     * Null when no row has this index or the row has no bytes.
     */
    @Query("SELECT iconBytes FROM apps WHERE `index` = :index")
    abstract fun loadIcon(index: Int): ByteArray?

    /**
     * The dominant icon colour of the package's first stored app, null if none is stored.
     */
    @Query("SELECT color FROM apps WHERE address = :packageName LIMIT 1")
    abstract fun getPackageColor(packageName: String): Int?

    @Insert
    abstract fun insert(session: SessionEntry)

    /**
     * Ids of the apps launched after since, the most recent first.
     */
    @Query("SELECT itemId FROM sessions WHERE containerId = 0 AND time > :since GROUP BY itemId ORDER BY MAX(time) DESC LIMIT :limit")
    abstract fun getRecent(since: Long, limit: Int): List<Int>
}
