/*
 * Declares the Room database: its eight entity classes become tables at schema version 1, with no
 * schema file exported. Room generates the subclass that supplies the seven DAO accessors.
 */
package dralalio.launcher.savesystem.sql

import androidx.room.Database
import androidx.room.RoomDatabase
import unnamed.CacheDao
import unnamed.DbEntry
import unnamed.EntityDao
import unnamed.ItemInfo2
import unnamed.MetadataDao
import unnamed.PurchaseRecord
import unnamed.SaveDao
import unnamed.SaveEntry
import unnamed.SaveSlot
import unnamed.ScreenDao
import unnamed.SessionDao
import unnamed.SessionEntry
import unnamed.SlotDao
import unnamed.WorldInfo

/**
 * Changing any of these entities' columns needs a higher version and a migration, or Room fails
 * when it opens an existing database.
 */
@Database(
    entities = [SaveSlot::class, SessionEntry::class, SaveEntry::class, ItemInfo2::class, WorldInfo::class,
        IntPair::class, DbEntry::class, PurchaseRecord::class],
    version = 1,
    exportSchema = false
)
abstract class DataBase : RoomDatabase() {
    abstract val entityDao: EntityDao
    abstract val sessionDao: SessionDao
    abstract val cacheDao: CacheDao
    abstract val saveDao: SaveDao
    abstract val slotDao: SlotDao
    abstract val metadataDao: MetadataDao
    abstract val screenDao: ScreenDao
}
