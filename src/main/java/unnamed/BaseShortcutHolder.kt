/*
 * An open subclass of ViewHolderBase that adds no members of its own.
 */
package unnamed

internal open class BaseShortcutHolder : ViewHolderBase()
