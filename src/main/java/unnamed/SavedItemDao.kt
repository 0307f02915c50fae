/*
 * Defines storage operations for DbEntry rows; removeRanges calls removeRange on each IntPair in
 * list order, passing first and then second.
 */
package unnamed

import dralalio.launcher.savesystem.sql.IntPair

interface SavedItemDao {
    fun removeRange(rangeStart: Int, excludedRangeEnd: Int)
    fun removeRanges(data: List<IntPair>) {
        for (part in data) {
            removeRange(part.first, part.second)
        }
    }
    fun insert(value: DbEntry)
    fun clearAll()
    fun findInRange(from: Long, to: Long): Array<DbEntry>
    fun getMaxId(): Long
}
