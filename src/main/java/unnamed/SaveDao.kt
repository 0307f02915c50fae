package unnamed

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

/**
 * The home-screen widgets (ItemInfo2).
 */
@Dao
abstract class SaveDao {

    @Query("SELECT * FROM widgets")
    abstract fun getProfiles(): Array<ItemInfo2>

    /**
     * Returns the new row id.
     */
    @Insert
    abstract fun insert(info: ItemInfo2): Long

    @Update
    abstract fun update(info: ItemInfo2)

    @Query("DELETE FROM widgets WHERE id = :id")
    abstract fun delete(id: Int)
}
