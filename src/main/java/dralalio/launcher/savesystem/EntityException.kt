/*
 * Unchecked exception carrying a message and an optional cause, which defaults to null.
 */
package dralalio.launcher.savesystem

class EntityException : RuntimeException {
    constructor(detailMessage: String, throwable: Throwable? = null) : super(detailMessage, throwable)
}
