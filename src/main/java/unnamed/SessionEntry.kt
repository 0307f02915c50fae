package unnamed

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One launch of an item, by its record (itemId, containerId) and time in milliseconds.
 */
@Entity(tableName = "sessions")
class SessionEntry(
    val itemId: Int,
    val containerId: Int,
    val time: Long,
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
)
