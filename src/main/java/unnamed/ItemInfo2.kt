/*
 * A Room entity stored in the widgets table, keyed by id.
 */
package unnamed

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Only id and uri can be changed after the row object is created.
 */
@Entity(tableName = "widgets")
class ItemInfo2(
        @PrimaryKey
        var id: Int,
        val name: String,
        val description: String,
        val lastModified: Long,
        val created: Long,
        val type: Int,
        val iconPath: String,
        var uri: String,
        val flags: Int,
        val rank: Int,
        val sortOrder: Int,
        val level : Int
)
