/*
 * Character helpers: a broader whitespace test, digit lookup in a radix, and radix validation.
 */
package unnamed

internal fun Char.isWhitespace(): Boolean = Character.isWhitespace(this) || Character.isSpaceChar(this)
/**
 * Returns -1 when the char is not a digit in that radix.
 */
public fun Char.digitOf(radix: Int): Int = Character.digit(this.toInt(), radix)
public fun checkRadix(radix: Int): Int =
    if (radix in Character.MIN_RADIX..Character.MAX_RADIX) radix
    else throw IllegalArgumentException("radix $radix was not in valid range ${Character.MIN_RADIX..Character.MAX_RADIX}")
