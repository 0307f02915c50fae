package dralalio.launcher.util

import androidx.lifecycle.MutableLiveData
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.ui.HomeActivity
import java.lang.ref.WeakReference

/**
 * State of the home screen UI that outlives the activity: the settings hint on the scrollbar, the
 * grid layout of the list and whether the toolbar search field is expanded.
 */
class SettingsStore(deps: LauncherActivity.LauncherDeps) {

    private val context = deps.context

    /** True until settings were opened once. */
    val showSettingsHint = MutableLiveData<Boolean>(
            !deps.preferences.getBoolean("dralalio.launcher.key.SETTINGS_OPENED", false))

    /** True while the list shows as a grid. */
    val alternateLayout = MutableLiveData<Boolean>(false)

    /** True while the toolbar search field is expanded and has the focus. */
    val searchActive = MutableLiveData<Boolean>(false)

    /**
     * Weak, so the store does not keep a finished activity alive; a new activity must call attach
     * again.
     */
    private var activity: WeakReference<HomeActivity>? = null

    /** Version code of the installed launcher. */
    val version: Long
        get() = LauncherUtil.getPackageVersionCode(context.packageManager, context.packageName)

    fun attach(activity: HomeActivity) {
        this.activity = WeakReference(activity)
    }

    /**
     * A null value also counts as false.
     */
    fun isSearchActive(): Boolean = searchActive.value == true

    /** Expands the search field with the focus, or collapses it and hides the keyboard. */
    fun setSearchFocus(focus: Boolean) {
        // The value is set first; the keyboard is closed only on collapse, and only while the
        // activity is still alive.
        searchActive.value = focus
        if (!focus) {
            activity?.get()?.closeKeyboard(true)
        }
    }
}
