package unnamed

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import de.Maxr1998.modernpreferences.Preference
import de.Maxr1998.modernpreferences.PreferenceScreen
import de.Maxr1998.modernpreferences.preferences.CollapsePreference

/** Builds the screens of the settings list (a group is a sub-screen opened from its row). */
object PrefScreen {

    class Builder private constructor(private val screen: PreferenceScreen.Builder) {

        constructor(context: Context) : this(PreferenceScreen.Builder(context))

        constructor(parent: Builder, key: String) : this(PreferenceScreen.Builder(parent.screen, key))

        private var collapsible = false

        /** False lets rows without an icon start at the left edge. */
        fun setIconSpaceReserved(reserved: Boolean) {
            // collapseIcon is the opposite of reserving icon space.
            screen.collapseIcon = !reserved
        }

        fun setTitle(@StringRes resId: Int) {
            screen.titleRes = resId
        }

        fun setIcon(@DrawableRes resId: Int) {
            screen.iconRes = resId
        }

        fun setVisible(visible: Boolean) {
            screen.visible = visible
        }

        /**
         * A collapsible group is added behind a row of the same title that shows it when tapped,
         * so a group that starts hidden can be opened.
         */
        fun setCollapsible(collapsible: Boolean) {
            this.collapsible = collapsible
        }

        fun addPreference(preference: Preference) {
            screen.addPreferenceItem(preference)
        }

        /**
         * A group built collapsible is added once behind an expander; anything else is added
         * directly.
         */
        fun add(preference: Preference) {
            val group = preference as? PreferenceScreen
            if (group != null && group in collapsibleGroups) {
                // Removed so the group is wrapped only once; adding the same group again puts it
                // in directly.
                collapsibleGroups.remove(group)
                // The expander key is the group key plus "_expand", e.g. "display" gives
                // "display_expand".
                val expander = CollapsePreference(screen, group.key + "_expand")
                expander.titleRes = group.titleRes
                expander.iconRes = group.iconRes
                screen.addPreferenceItem(expander)
                expander.addPreferenceItem(group)
                expander.clearContext()
            } else {
                screen.addPreferenceItem(preference)
            }
        }

        fun build(): PreferenceScreen = screen.build().also {
            // Registered by identity, so add must receive this same instance for the group to be
            // wrapped.
            if (collapsible) collapsibleGroups.add(it)
        }
    }

    /** Built groups that wait to be added behind their expanding row. */
    private val collapsibleGroups = java.util.Collections.newSetFromMap(java.util.IdentityHashMap<PreferenceScreen, Boolean>())
}
