package unnamed

/**
 * Empty singleton object with no members or state.
 */
object SingletonHolder
