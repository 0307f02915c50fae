/*
 * Builds a flat item list for a scrolling view, inserting a header item whenever consecutive items
 * change section and recording where each header sits. Items must arrive grouped by section,
 * because the header decision only compares each item against the last section seen.
 */
package dralalio.launcher.scrollbar

import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.util.ErrorReporter
import unnamed.ItemOptions
import unnamed.ScrollSectionItem

class ScrollSectionList(private val host: LauncherActivity, val items: MutableList<ItemOptions>) {
    companion object
    
    val sections = ArrayList<SectionEntry>(30)
    private var lastSection: ScrollSection? = null

    /**
     * Reserves room for the headers. For example, size 10 gives a capacity of 10 + 30 = 40.
     */
    constructor(host: LauncherActivity, size : Int)
            : this(host, ArrayList<ItemOptions>(size + maxOf(30, size)))

    fun getVisibleSections() : List<SectionEntry> {
        // With too few items or too few sections, no sections are offered at all.
        if(items.size < 6 || sections.size < 3) {
            return emptyList()
        }

        return sections
    }

    fun addSection(section: ScrollSection) {
        sections.add(SectionEntry(section, -1))
    }

    fun addItem(item: ItemOptions) {
        val section = item.item
        if(lastSection == null || lastSection != section) {
            lastSection = section
            // Sections of type 2 and 0 get no header entry.
            when(section.type) {
                2, 0 -> {
                    items.add(item)
                    return
                }
                else -> {
                }
            }
            // The index points one past the header, which is about to be added at items.size. With
            // 4 items, the header lands at 4 and the entry records 5.
            val entry = SectionEntry(section, items.size + 1)
            // Entries match by section alone. So when a section reappears after another one, the
            // error is reported and this item is not added.
            if(sections.contains(entry)) {
                ErrorReporter.report(IllegalStateException("Section $section already added. hsi: $item, lastSection: $lastSection, lastHSI: ${items.last()} SectionsSize: ${sections.size}, hsiListSize: ${items.size}"))
                return
            }
            sections.add(entry)
            items.add(ScrollSectionItem(host, section))
        }
        items.add(item)
    }

    class SectionEntry(val section: ScrollSection, val index: Int) {
        val isHeader: Boolean
            get() {
                return index == -1
            }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is SectionEntry) return false

            if (section != other.section) return false

            return true
        }

        override fun hashCode(): Int {
            return section.hashCode()
        }

        override fun toString(): String {
            return "BAnuyQWOdvc7clsK(PgLp2BSyfQ=$section)"
        }
    }
}
