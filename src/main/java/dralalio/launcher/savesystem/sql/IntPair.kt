package dralalio.launcher.savesystem.sql

import androidx.room.Entity

/**
 * An item's record: first is its id, second its container. As a row of the screen table it names
 * an item placed there.
 */
@Entity(tableName = "screen", primaryKeys = ["first", "second"])
class IntPair(val first: Int, val second: Int) {
    fun packed(): Int {
        // Example: first 3, second 2 gives 131075; first is assumed to fit in 16 bits, or it
        // spills into second.
        return (second shl 16) + first
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is IntPair) return false

        if (first != other.first) return false
        if (second != other.second) return false

        return true
    }

    override fun hashCode(): Int {
        // Consistent with equals, since equal pairs always give equal sums; distinct pairs may
        // collide.
        return first + (second shl 12)
    }

    override fun toString(): String {
        return "$first|$second"
    }
}
