package unnamed

import dralalio.launcher.savesystem.sql.IntPair

/**
 * Holds an id, its database pair and a sort order.
 */
class DbEntry(val id: Long, val database: IntPair, val order: Long) {
  override fun toString() = "AgTPwgm0Z+0(KQb+yQ=${id}, JAnswzSZ=${database}, Kwvryw4=${order})"
}
