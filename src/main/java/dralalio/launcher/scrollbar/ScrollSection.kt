/*
 * Describes one scrollbar section as a type code plus a position, with display text carried
 * alongside. Sorting and equality use only the type and position. Two sections that differ only in
 * text therefore count as the same section. Character sections are keyed by code point, while
 * labelled sections all share position 0.
 */
package dralalio.launcher.scrollbar

import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan

class ScrollSection(val type: Int, val text: CharSequence = "", val position: Int = 0) : Comparable<ScrollSection> {
    companion object {
        // Type 3 sections are labelled by a single character and ordered by its code point.
        fun ofCharacter(sequence: CharSequence): ScrollSection {
            // Needs a non-empty sequence. A supplementary character yields two-char text: U+1F600
            // is kept as its surrogate pair and gets position 128512.
            val codePoint = Character.codePointAt(sequence, 0)
            val text = if (Character.isBmpCodePoint(codePoint)) {
                sequence[0].toString()
            } else {
                String(Character.toChars(codePoint))
            }
            return ScrollSection(3, text, codePoint)
        }

        fun ofLabel(type: Int, label: String): ScrollSection {
            val spannableText = SpannableStringBuilder()
            spannableText.append(label, RelativeSizeSpan(0.8F), 0)
            return ScrollSection(type, spannableText)
        }
    }

    override fun compareTo(other: ScrollSection): Int {
        // Type decides first, then position. For example, 'A' (65) sorts before 'B' (66) because
        // 65 - 66 = -1.
        return (type-other.type).takeIf {it != 0} ?: (position - other.position)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ScrollSection) return false

        if (type != other.type) return false
        if (position != other.position) return false

        return true
    }

    override fun hashCode(): Int {
        var result = type
        result = 31 * result + position
        return result
    }

    override fun toString(): String {
        return if(type == 3) text.toString() else type.toString()
    }

    fun toDrawable(callback : ScrollCallback) : Drawable {
        return callback.getDrawable(type)
    }
}
