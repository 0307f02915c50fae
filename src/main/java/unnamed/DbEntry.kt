/*
 * Room entity for the feeds table, keyed by id, with the IntPair's fields flattened into this
 * table's columns beside an order value.
 */
package unnamed

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import dralalio.launcher.savesystem.sql.IntPair

@Entity(tableName = "feeds")
class DbEntry(
  @PrimaryKey val id: Long,
  @Embedded val database: IntPair,
  val order: Long,
) {
  override fun toString() = "AgTPwgm0Z+0(KQb+yQ=${id}, JAnswzSZ=${database}, Kwvryw4=${order})"
}
