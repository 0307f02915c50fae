package unnamed

import dralalio.launcher.core.AppComponent
import java.text.Normalizer

/**
 * Normalises search text: upper case in the device locale, accents removed, surrounding blanks
 * trimmed, so "Café " and "cafe" match the same titles. Item titles are stored in this form.
 */
class QueryMatcher(private val appComponent: AppComponent) {

    private val combiningMarks = Regex("\\p{Mn}+")

    fun normalize(query: String): String {
        // The first locale of the configuration decides the upper-case rules.
        val locale = appComponent.context.resources.configuration.locales[0]
        // NFD splits accents off their letters, e.g. É becomes E plus a combining mark, which the
        // regex then drops.
        val decomposed = Normalizer.normalize(query.trim().uppercase(locale), Normalizer.Form.NFD)
        return combiningMarks.replace(decomposed, "")
    }
}
