/*
 * Collects chars into a growable array and tracks how much of it is filled in length; toCharArray
 * copies out only that filled prefix.
 */
package unnamed

import java.util.Arrays
import kotlin.math.max

class CharArrayBuilder(chars: CharArray) : ArrayBuilder<CharArray>()
{

    private var chars: CharArray

    override var length: Int
        private set

    init
    {
        this.chars = chars
        this.length = chars.size
        ensureCapacity(10)
    }

    override fun ensureCapacity(minCapacity: Int)
    {
        if (chars.size < minCapacity)
        {
            // Grows to at least twice the old size: a full 10-slot array that needs 11 becomes 20
            // slots.
            val newSize = max(minCapacity, chars.size * 2)
            chars = Arrays.copyOf(chars, newSize)
        }
    }

    fun append(c: Char)
    {
        ensureCapacity()
        chars[length++] = c
    }

    override fun toCharArray(): CharArray
    {
        return Arrays.copyOf(chars, length)
    }
}
