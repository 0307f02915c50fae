package unnamed

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A saved shortcut (platform, legacy or Sesame). The row id is also the item id: a
 * DynamicShortcut built from this entry has the record (rank, 2).
 */
@Entity(tableName = "shortcuts")
class SaveEntry(
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0,
    var key: String,
    var packageName: String,
    var user: Long,
    var shortcutId: String,
    var title: String,
    var itemType: String,
    var flags: Int = 0,
    var action: Int = 0,
    var className: String = "",
    var containerId: Int = 0,
    var slot: Int = 0,
    var iconUri: String? = null,
    var iconBytes: ByteArray? = null,
    var intentUris: String = "",
) {
    /**
     * Until Room assigns the row id on insert, id stays 0, so rank is 0 too.
     */
    val rank: Int
        get() = id

    companion object {
        // Set on entries the user pinned; CacheDao.getPinnedItems reads it.
        const val FLAG_PINNED = 1
    }
}
