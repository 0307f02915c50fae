/*
 * Checks ordering and id rules of the launcher's lists in two groups. ListRulesTest runs as plain
 * JUnit on ScrollSection, LauncherUtil.toInsertionIndex and IdGenerator. ItemRulesTest runs under
 * Robolectric on a TestDevice reset before each test. It installs apps, waits for the save manager
 * to list them, then sorts them with ItemInfo.getComparator under both values of the SMART_SORT
 * preference. It also feeds rows with chosen sections into a ScrollSectionList and reads back its
 * items, header indices and visible sections.
 */
package dralalio.launcher.util

import dralalio.launcher.TestDevice
import dralalio.launcher.scrollbar.ScrollSection
import dralalio.launcher.scrollbar.ScrollSectionList
import dralalio.launcher.ui.settleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import unnamed.ActionTile
import unnamed.ItemInfo
import unnamed.ItemOptions
import unnamed.PromptType
import java.util.Collections

/** Rules of sorted lists and ids that need no device. */
class ListRulesTest {

    @Test fun sectionsSortByTypeThenCharacter() {
        // Digit strings become numbered sections and the rest become character sections, so the
        // list mixes numbered 0 and 5, two letters and an emoji written as a surrogate pair.
        val sections = listOf("5", "M", "0", "\ud83d\ude00", "C")
            .map { if (it[0].isDigit()) ScrollSection(it.toInt()) else ScrollSection.ofCharacter(it) }
        // Numbered section 0 sorts first and 5 last, with the character sections between them in
        // character order and the emoji after the letters.
        assertEquals(listOf("0", "C", "M", "\ud83d\ude00", "5"), sections.sorted().map { it.toString() })
        // Only type and character count, not the label.
        assertEquals(ScrollSection(3, "c", 'C'.code), ScrollSection.ofCharacter("C"))
    }

    @Test fun insertionIndexKeepsAListSorted() {
        val list = mutableListOf(1, 3, 3, 5, 7)
        // 5 is found at index 3, and a found, non-negative search result comes back unchanged.
        assertEquals(3, LauncherUtil.toInsertionIndex(Collections.binarySearch(list, 5)))
        // 4 is missing, so binarySearch returns -(3)-1 = -4, which toInsertionIndex turns back
        // into 3, the slot just before 5.
        val at = LauncherUtil.toInsertionIndex(Collections.binarySearch(list, 4))
        list.add(at, 4)
        assertEquals(listOf(1, 3, 3, 4, 5, 7), list)
    }

    @Test fun fixedIdBlocksNeitherOverlapNorReachGeneratedIds() {
        // Numbered type 3 is left out of the plain list because character sections equal
        // ScrollSection(3, …), and those are listed once per code 0 to 127.
        val fixed = ActionTile.Action.values().map(IdGenerator::idForKind) +
            PromptType.values().map(IdGenerator::idForType) +
            listOf(0, 1, 2, 4, 5).map { IdGenerator.idForKey(ScrollSection(it)) } +
            (0..127).map { IdGenerator.idForKey(ScrollSection.ofCharacter(it.toChar().toString())) }
        // Equal sizes mean that no two fixed keys share an id.
        assertEquals(fixed.size, fixed.toSet().size)
        val next = IdGenerator.nextId()
        // Every fixed id lies from 262144 up to, but not including, the id nextId returned, so all
        // of them sort below it.
        assertTrue(fixed.all { it in 262144 until next })
        // A letter past the fixed block takes a generated id.
        assertTrue(IdGenerator.idForKey(ScrollSection.ofCharacter("\u00c9")) > next)
    }
}

/** Rules of sorting, sections and keys that run on the device. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ItemRulesTest {

    @Before fun setUp() = TestDevice.reset()

    @Test fun appsSortByLetterThenRankOrTitle() {
        // Two apps share the label Clock under different packages, so their title tie must be
        // broken by record id.
        listOf("Maps", "Clock", "Camera", "Calculator", "Clock").forEachIndexed { i, label ->
            TestDevice.installApp(label, "com.example.app$i")
        }
        val launcher = TestDevice.launcher
        // The installs reach the save manager only after the device settles, so the test waits
        // until all five slots are listed before reading them.
        settleUntil { launcher.saveManager.getVisibleSlots().size == 5 }
        val apps = launcher.saveManager.getVisibleSlots()
        // Camera's rank of 5 puts it ahead of Calculator under the same letter, while Maps, ranked
        // 9, stays last because its letter comes after C.
        apps.first { it.label == "Camera" }.setRank(5)
        apps.first { it.label == "Maps" }.setRank(9)
        // Each entry is the label followed by the record id, which keeps the two Clock apps apart
        // in the expected lists.
        fun order() = apps.sortedWith(ItemInfo.getComparator(launcher)).map { it.label + it.record.first }
        // The expected Clock order runs by descending record id.
        val clocks = apps.filter { it.label == "Clock" }.map { it.record.first }.sortedDescending().map { "Clock$it" }
        fun id(label: String) = label + apps.first { it.label == label }.record.first

        // Smart sort: the letter first, then the higher rank, then the title; equal titles by id.
        assertEquals(listOf(id("Camera"), id("Calculator")) + clocks + id("Maps"), order())
        // With smart sort off, rank no longer counts, so Calculator moves ahead of Camera by title
        // while the places of Clock and Maps stay the same.
        launcher.preferences.edit().putBoolean("dralalio.launcher.key.SMART_SORT", false).commit()
        assertEquals(listOf(id("Calculator"), id("Camera")) + clocks + id("Maps"), order())
    }

    /**
     * A row that only reports the given section as its scrollbar policy.
     */
    private fun row(section: ScrollSection) = object : ItemOptions(TestDevice.launcher, 0) {
        override fun getScrollbarPolicy() = section
    }

    private fun build(vararg rows: ScrollSection, header: Boolean = false) =
        ScrollSectionList(TestDevice.launcher, 0).apply {
            // With header set, a ScrollSection(1) is added as a section before any row.
            if (header) addSection(ScrollSection(1))
            rows.forEach { addItem(row(it)) }
        }

    @Test fun sectionListsPutAHeaderBeforeEachNewSection() {
        val (a, b, c) = listOf("A", "B", "C").map { ScrollSection.ofCharacter(it) }
        // The rows A, A, B and C open or continue character sections, so a header goes before the
        // first A, before B and before C, while the numbered sections 0 and 2 stay plain rows.
        val list = build(ScrollSection(0), a, a, b, ScrollSection(2), c)
        // Sections 0 and 2 get no header; the scroller jumps to the first row after a header.
        assertEquals(listOf("0", "hA", "A", "A", "hB", "B", "2", "hC", "C"),
            list.items.map { (if (it is unnamed.ScrollSectionItem) "h" else "") + it.item })
        // Each index is the first row after its header: hA at 1 gives 2, hB at 4 gives 5 and hC at
        // 7 gives 8.
        assertEquals(listOf(2, 5, 8), list.sections.map { it.index })
        // With three sections and enough rows, every section is visible.
        assertEquals(list.sections, list.getVisibleSections())
        // A section seen again after another one is dropped with its row.
        assertEquals(4, build(a, b, a).items.size)
        // Under 6 rows or 3 sections the scroller shows no index.
        assertEquals(3, build(a, b, c).getVisibleSections().size)
        // The added header still leaves only two character sections, so no index shows.
        assertEquals(emptyList<Any>(), build(a, b, header = true).getVisibleSections())
        // Eight items but only two sections, so the row count alone does not make the index show.
        assertEquals(emptyList<Any>(), build(a, a, a, a, a, b).getVisibleSections())
    }
}
