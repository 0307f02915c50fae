package unnamed

import java.util.NoSuchElementException

/**
 * An iterator over a progression of values of type `Int`.
 * @property step the number by which the value is incremented on each step.
 */
class IntRangeIterator(first: Int, last: Int, private val step: Int) : IntIterator() {
    private val last: Int = last
    private var hasNextValue: Boolean
    private var next: Int

    init {
        // An empty progression, such as first 5, last 1, step 1, starts with hasNextValue false.
        hasNextValue = if (step > 0) first <= last else first >= last
        next = if (hasNextValue) first else this.last
    }

    override fun hasNext(): Boolean = hasNextValue

    override fun nextInt(): Int {
        val value = next
        // Stopping relies on reaching last exactly; for first 1, last 7, step 3 it yields 1, 4, 7.
        if (value == last) {
            if (!hasNextValue) throw NoSuchElementException()
            hasNextValue = false
        } else {
            next += step
        }
        return value
    }
}
