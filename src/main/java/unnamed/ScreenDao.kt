package unnamed

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import dralalio.launcher.savesystem.sql.IntPair

/**
 * The item records placed on the screen.
 */
@Dao
abstract class ScreenDao {

    /**
     * REPLACE: a pair that conflicts with a stored row replaces it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertAll(pairs: List<IntPair>)

    /**
     * Moves the item with this id to the container slot.
     */
    @Query("UPDATE OR REPLACE screen SET second = :slot WHERE first = :id")
    abstract fun update(id: Int, slot: Int)
}
