package unnamed

import dralalio.launcher.icon.IconSection

/** Orders the icons of a pack for display: grouped by category, each drawable once. */
object ListSorter {

    fun empty(): List<IconSection> = emptyList()

    /** The icons grouped by category in the order the categories first appear; null when empty. */
    fun merge(icons: List<IconSection>): Sorted? {
        if (icons.isEmpty()) return null
        val seen = HashSet<Int>()
        // HashSet.add returns false for a resId already seen, so only the first icon of each
        // drawable is kept.
        val unique = icons.filter { seen.add(it.resId) }
        val order = unique.map { it.category }.distinct()
        // sortedBy is stable, so icons keep their given order within a category.
        return Sorted(unique.sortedBy { order.indexOf(it.category) })
    }

    class Sorted(private val icons: List<IconSection>) {
        fun entries(): List<IconSection> = icons
    }
}
