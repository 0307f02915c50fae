package unnamed

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

/**
 * The home-screen widgets (ItemInfo2); a row's id is its app widget id.
 */
@Dao
abstract class SaveDao {

    /**
     * Every widget row, in no set order.
     */
    @Query("SELECT * FROM widgets")
    abstract fun getWidgets(): Array<ItemInfo2>

    /**
     * REPLACE: inserting a widget id already stored overwrites that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertWidget(widget: ItemInfo2)

    @Update
    abstract fun updateWidget(widget: ItemInfo2)

    /**
     * Deleting an id with no row does nothing.
     */
    @Query("DELETE FROM widgets WHERE id = :id")
    abstract fun deleteWidget(id: Int)

    /**
     * Moves the row to the widget id the system gave after a restore.
     */
    @Query("UPDATE widgets SET id = :newId WHERE id = :oldId")
    abstract fun updateWidgetId(oldId: Int, newId: Int)
}
