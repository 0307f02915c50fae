/*
 * Room data access for the purchases table of PurchaseRecord rows.
 */
package unnamed

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * The stored purchases (PurchaseRecord).
 */
@Dao
abstract class EntityDao {

    @Query("SELECT * FROM purchases")
    abstract fun getAll(): List<PurchaseRecord>

    /**
     * REPLACE overwrites a record whose primary key already exists instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(record: PurchaseRecord)

    @Delete
    abstract fun deleteAll(records: List<PurchaseRecord>)

    /**
     * Changes the state of every row with that token; when no row matches, nothing is updated.
     */
    @Query("UPDATE purchases SET state = :state WHERE purchaseToken = :token")
    abstract fun updateState(token: String, state: Int)
}
