package unnamed

/** A home-list row that tells its kind apart from other rows of the same layout. */
interface Typed {
    val type: Int
}
