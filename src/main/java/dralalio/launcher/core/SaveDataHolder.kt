/*
 * Loads the saved launcher state from the database once, when it is constructed. It reads through
 * four DAOs and exposes the results as read-only snapshots.
 */
package dralalio.launcher.core

import dralalio.launcher.savesystem.sql.DataBase
import unnamed.ItemInfo2
import unnamed.SaveEntry
import unnamed.SaveSlot
import unnamed.WorldInfo

class SaveDataHolder(val database: DataBase) {

    /**
     * Null from the DAO, as with no sessions, becomes version 0.
     */
    val version: Int = database.sessionDao.getMaxIndex() ?: 0

    val saves: Array<SaveSlot> = database.sessionDao.getSaves()
    val entries: List<SaveEntry> = database.cacheDao.getEntries()
    val widgets: Array<ItemInfo2> = database.saveDao.getWidgets()
    val worlds: Array<WorldInfo> = database.metadataDao.getWorlds(0)
}
