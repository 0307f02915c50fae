/*
 * Reports an unhandled case value; the Int and Enum constructors turn it into text, and a null
 * stays null in the message.
 */
package dralalio.launcher.util

class SwitchCaseException(private val caseValue: String?) : RuntimeException() {

    constructor(caseValueInt: Int?) : this(caseValueInt?.toString())

    constructor(caseValueEnum: Enum<*>?) : this(caseValueEnum?.name)

    override val message: String
        get() = "switch default type error: case $caseValue"
}
