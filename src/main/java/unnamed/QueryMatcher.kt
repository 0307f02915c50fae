package unnamed

import dralalio.launcher.core.AppComponent
import java.text.Normalizer

/**
 * Normalises search text: lower case in the device locale, accents removed, surrounding blanks
 * trimmed, so "Café " and "cafe" match the same titles.
 */
class QueryMatcher(private val appComponent: AppComponent) {

    private val combiningMarks = Regex("\\p{Mn}+")

    fun getPrefix(query: String): String {
        val locale = appComponent.context.resources.configuration.locales[0]
        val decomposed = Normalizer.normalize(query.trim().lowercase(locale), Normalizer.Form.NFD)
        return combiningMarks.replace(decomposed, "")
    }
}
