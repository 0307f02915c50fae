/*
 * Wraps a package name so keys with equal names are equal and hash alike.
 */
package unnamed

class PackageKey(val packageName: String) {

    override fun equals(other: Any?) = other is PackageKey && other.packageName == packageName

    override fun hashCode() = packageName.hashCode()

    companion object {
        fun fromPackageName(packageName: String) = PackageKey(packageName)
    }
}
