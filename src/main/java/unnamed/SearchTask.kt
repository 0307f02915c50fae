package unnamed

import dralalio.launcher.icon.IconSection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs once on construction: finds the icons whose name matches [query] off the main thread and
 * hands them to the picker. When the query only extends the one [previous] was found for, the
 * previous results are narrowed instead of searching every icon again.
 */
class SearchTask(
    controller: SectionSelector,
    private val picker: CustomIconPicker,
    source: List<IconSection>,
    previous: List<CustomIconItem>,
    previousQuery: String?,
    query: String,
    matcher: QueryMatcher
) {

    /**
     * The query travels with the results, so the picker can tell which query they were found for.
     */
    class Result(val query: String, val results: List<CustomIconItem>)

    init {
        picker.launchSearch {
            val results = withContext(Dispatchers.Default) {
                val term = matcher.normalize(query)
                // For example, previous "ca" and now "cat": every "cat" match also contains "ca",
                // so filtering the earlier results is enough. A null or empty previous query
                // always searches everything.
                val narrowing = !previousQuery.isNullOrEmpty() && term.startsWith(matcher.normalize(previousQuery))
                if (narrowing) {
                    // The earlier items are reused, not created again.
                    previous.filter { matcher.normalize(it.icon.title).contains(term) }
                } else {
                    source.filter { matcher.normalize(it.title).contains(term) }.map { picker.createItem(it) }
                }
            }
            picker.onSearchResult(Result(query, results))
        }
    }
}
