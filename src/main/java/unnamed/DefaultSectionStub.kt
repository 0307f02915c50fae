/*
 * An open, concrete BaseSection that adds nothing of its own.
 */
package unnamed

open class DefaultSectionStub : BaseSection()
