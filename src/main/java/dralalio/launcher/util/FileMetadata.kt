package dralalio.launcher.util

/**
 * Equality and hash use both name and size, so two entries differing only in size are distinct.
 */
class FileMetadata(val name: String, val size: Long) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FileMetadata) return false

        if (name != other.name) return false
        if (size != other.size) return false

        return true
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        // Standard 31-multiplier combination; for example name hash h and size 5 give 31*h + 5.
        result = 31 * result + size.hashCode()
        return result
    }

    override fun toString(): String {
        return "HQbpxxy6dsE8fkY(PQbpxxy6dtoudlE='$name', OBTv3jW8ffAjfg=$size)"
    }
}
