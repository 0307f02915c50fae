package dralalio.launcher.savesystem.sql

import androidx.room.RoomDatabase
import unnamed.CacheDao
import unnamed.EntityDao
import unnamed.MetadataDao
import unnamed.SaveDao
import unnamed.ScreenDao
import unnamed.SessionDao
import unnamed.SlotDao

/**
 * Room database; each DAO below shares this one database, so Room generates the implementation of
 * every abstract getter.
 */
abstract class DataBase : RoomDatabase() {
    abstract fun getEntityDao(): EntityDao
    abstract fun getSessionDao(): SessionDao
    abstract fun getCacheDao(): CacheDao
    abstract fun getSaveDao(): SaveDao
    abstract fun getSlotDao(): SlotDao
    abstract fun getMetadataDao(): MetadataDao
    abstract fun getScreenDao(): ScreenDao
}
