/*
 * Room access to the metadata table: find rows by value, and insert or replace a row by key.
 */
package unnamed

import androidx.room.Dao
import androidx.room.Query

@Dao
abstract class MetadataDao {

    @Query("SELECT * FROM metadata WHERE value = :value")
    abstract fun getWorlds(value: Int): Array<WorldInfo>

    @Query("INSERT OR REPLACE INTO metadata (`key`, value) VALUES (:key, :value)")
    abstract fun update(key: String, value: Int)
}
