package dralalio.launcher.util

/**
 * Equality and hash use both packageName and userSerial, so the same package of two users gives
 * two distinct keys.
 */
class FileMetadata(val packageName: String, val userSerial: Long) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FileMetadata) return false

        if (packageName != other.packageName) return false
        if (userSerial != other.userSerial) return false

        return true
    }

    override fun hashCode(): Int {
        var result = packageName.hashCode()
        // Standard 31-multiplier combination; for example package hash h and serial 5 give 31*h + 5.
        result = 31 * result + userSerial.hashCode()
        return result
    }

    override fun toString(): String {
        return "HQbpxxy6dsE8fkY(PQbpxxy6dtoudlE='$packageName', OBTv3jW8ffAjfg=$userSerial)"
    }
}
