/*
 * Wraps a compiled java.util.regex.Pattern for whole-input matching, replace-all and splitting
 * with a piece limit.
 */
package unnamed

import java.io.Serializable
import java.util.regex.Pattern

class Regex internal constructor(
    private val pattern: Pattern
) : Serializable {

    constructor(pattern: String) : this(Pattern.compile(pattern))

    fun matches(input: CharSequence): Boolean = pattern.matcher(input).matches()

    override fun toString(): String = pattern.toString()
    
    fun replace(input: CharSequence, replacement: String) =
        pattern.matcher(input).replaceAll(replacement)

    fun split(input: CharSequence, limit: Int): List<String> {
        // A limit of 0 places no cap on the number of pieces; a positive limit caps the list size.
        require(limit >= 0) { "Limit must be non-negative, but was $limit." }
        val matcher = pattern.matcher(input)
        // When nothing matches, or limit is 1, the whole input comes back as a single piece.
        return if (!matcher.find() || limit == 1)
            listOf(input.toString())
        else {
            val result = ArrayList<String>(if (limit > 0) limit.coerceAtMost(10) else 10)
            var lastStart = 0
            do {
                result.add(input.subSequence(lastStart, matcher.start()).toString())
                lastStart = matcher.end()
            } while (!(limit > 0 && result.size == limit - 1) && matcher.find())
            result.add(input.subSequence(lastStart, input.length).toString())
            result
        }
    }

    companion object
}
