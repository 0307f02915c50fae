package unnamed

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A state value stored per key (MetadataDao.update writes 1 for a shortcut the user unpinned).
 */
@Entity(tableName = "metadata")
class WorldInfo(
    @PrimaryKey val key: String,
    val value: Int,
)
