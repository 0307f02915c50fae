package dralalio.launcher.util

/**
 * Packages whose widgets the picker skips on EMUI besides Huawei's own; none is known so far.
 */
object HiddenPackages {
    /**
     * Empty, so a lookup in it never matches a package.
     */
    val packages: Collection<String> = emptySet()
}
