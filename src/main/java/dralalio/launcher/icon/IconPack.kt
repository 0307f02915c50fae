package dralalio.launcher.icon

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.util.Xml
import org.xmlpull.v1.XmlPullParser

/**
 * An icon pack: another installed app whose resources hold icons. Its `appfilter` maps app
 * components to drawables, its `drawable` list names the icons it offers by category. Both are
 * read from the pack's `res/xml` or, failing that, from its assets.
 */
class IconPack(
    private val context: Context,
    val packageName: String,
    val label: CharSequence
) {

    /**
     * The pack's resources are looked up on first use, not when the object is built.
     */
    private val resources: Resources by lazy {
        context.packageManager.getResourcesForApplication(packageName)
    }

    /** Flattened component name ("pkg/cls") to drawable name, from the pack's appfilter. */
    private val componentIcons: Map<String, String> by lazy { loadAppFilter() }

    /** Every icon the pack offers, in the order its drawable list names them. */
    fun loadIcons(): List<IconSection> {
        val icons = ArrayList<IconSection>()
        // The title of the last category tag; every following item is filed under it until the
        // next category.
        var category: String? = null
        parse("drawable") { parser ->
            when (parser.name) {
                "category" -> category = parser.getAttributeValue(null, "title")
                "item" -> parser.getAttributeValue(null, "drawable")?.let { name ->
                    val resId = getDrawableId(name)
                    // Items whose drawable the pack lacks are skipped.
                    if (resId != 0) icons.add(IconSection(resId, name, category))
                }
            }
        }
        if (icons.isEmpty()) {
            // Packs without a drawable list still offer the icons of their appfilter.
            for (name in componentIcons.values.toSortedSet()) {
                val resId = getDrawableId(name)
                if (resId != 0) icons.add(IconSection(resId, name, null))
            }
        }
        return icons
    }

    /** The pack's icon for the app component, or null when the pack has none. */
    fun getIcon(component: ComponentName): Drawable? {
        val name = componentIcons[component.flattenToString()] ?: return null
        return getDrawable(getDrawableId(name))
    }

    fun getDrawable(resId: Int): Drawable? {
        // 0 is what getIdentifier returns for a missing name.
        if (resId == 0) return null
        return try {
            resources.getDrawable(resId, null)
        } catch (e: Resources.NotFoundException) {
            null
        }
    }

    private fun getDrawableId(name: String): Int =
        resources.getIdentifier(name, "drawable", packageName)

    private fun loadAppFilter(): Map<String, String> {
        val map = HashMap<String, String>()
        parse("appfilter") { parser ->
            if (parser.name == "item") {
                val component = parser.getAttributeValue(null, "component")
                val drawable = parser.getAttributeValue(null, "drawable")
                // Entries read "ComponentInfo{pkg/cls}".
                if (component != null && drawable != null && component.startsWith("ComponentInfo{")) {
                    // substring(14) drops "ComponentInfo{", e.g. "ComponentInfo{com.a/.Main}"
                    // gives "com.a/.Main". Flattening it again writes the full class name, so the
                    // key matches component.flattenToString() in getIcon.
                    ComponentName.unflattenFromString(component.substring(14).trimEnd('}'))?.let {
                        // A later entry for the same component replaces an earlier one.
                        map[it.flattenToString()] = drawable
                    }
                }
            }
        }
        return map
    }

    /** Calls [onTag] for every start tag of the pack's xml file [name]. */
    private fun parse(name: String, onTag: (XmlPullParser) -> Unit) {
        try {
            // A compiled xml resource is preferred; the assets file is only read when there is
            // none.
            val xmlId = resources.getIdentifier(name, "xml", packageName)
            val parser: XmlPullParser = if (xmlId != 0) {
                resources.getXml(xmlId)
            } else {
                Xml.newPullParser().apply { setInput(resources.assets.open("$name.xml"), null) }
            }
            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) onTag(parser)
                event = parser.next()
            }
        } catch (e: Exception) {
            // A pack without this file offers nothing from it.
        }
    }

    /**
     * Equal by package name alone, whatever the label.
     */
    override fun equals(other: Any?): Boolean = other is IconPack && other.packageName == packageName

    override fun hashCode(): Int = packageName.hashCode()

    companion object {
        /** The intent actions icon-pack apps declare for launchers to find them. */
        private val ACTIONS = arrayOf(
            "org.adw.launcher.THEMES",
            "com.novalauncher.THEME",
            "com.gau.go.launcherex.theme"
        )

        /** All installed icon packs, sorted by label. */
        fun getInstalled(context: Context): List<IconPack> {
            val pm = context.packageManager
            val packs = LinkedHashMap<String, IconPack>()
            for (action in ACTIONS) {
                for (info in pm.queryIntentActivities(Intent(action), PackageManager.GET_META_DATA)) {
                    val pkg = info.activityInfo.packageName
                    // A pack that declares several actions is kept once, with the first label
                    // found.
                    if (!packs.containsKey(pkg)) {
                        packs[pkg] = IconPack(context, pkg, info.activityInfo.applicationInfo.loadLabel(pm))
                    }
                }
            }
            // Lowercased so the order ignores case.
            return packs.values.sortedBy { it.label.toString().lowercase() }
        }
    }
}
