package unnamed

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.lifecycle.MutableLiveData
import com.google.android.material.floatingactionbutton.FloatingActionButton
import dralalio.launcher.R
import dralalio.launcher.util.SearchIcon
import dralalio.launcher.util.ThemeUtils

/**
 * Toolbar and FAB model of the home screen: a screen pushes its title and icons here when it is
 * shown or changes them, and the home activity observes the values.
 */
class ResourceProvider(val themeManager: WallpaperThemeManager) {

    /** Toolbar title; null hides the toolbar. */
    val title = MutableLiveData<CharSequence?>()
    /**
     * False when the shown section is not a BaseScreen.
     */
    val searchVisible = MutableLiveData<Boolean?>()
    val showBack = MutableLiveData<Boolean?>()
    val fabIcon = MutableLiveData<SearchIcon?>()

    /**
     * The section last pushed through setLabelIcon; refreshIfShown compares against it.
     */
    private var current: ActiveSection? = null

    /** The screen [section] is now shown: its title and icons go to the toolbar and FAB. */
    fun setLabelIcon(section: ActiveSection) {
        current = section
        val screen = section as? BaseScreen
        val text = section.title
        title.value = text
        // The back button shows exactly when there is a title, so a null title hides both.
        showBack.value = text != null
        searchVisible.value = screen?.hasSearchBar() ?: false
        // The home list's FAB opens the search.
        fabIcon.value = if (section is HomePagePresenter) SearchIcon(themeManager.launcher.context, R.drawable.ic_outline_search_24dp)
            else screen?.searchIcon
    }

    /** Pushes [section] again if it is the screen shown. */
    fun refreshIfShown(section: ActiveSection) {
        // A section that is not shown can refresh without overwriting the toolbar of the one that
        // is.
        if (section == current) setLabelIcon(section)
    }

    /**
     * Hidden both when no icon is set and when the icon has no drawable.
     */
    fun isFabVisible(): Boolean = fabIcon.value?.drawable != null

    fun applyFabColors(fab: FloatingActionButton, accentColor: Int, primaryColor: Int) {
        fab.backgroundTintList = ColorStateList.valueOf(accentColor)
        fab.imageTintList = ColorStateList.valueOf(primaryColor)
    }

    /** A drawable tinted with the text colour of the current wallpaper colours. */
    fun getIcon(@DrawableRes resId: Int): Drawable {
        // Throws NullPointerException when resId loads no drawable. The tint uses the colours
        // current at this call; a later colour change does not retint it.
        val drawable = ThemeUtils.wrap(AppCompatResources.getDrawable(themeManager.launcher.context, resId)!!)
        drawable.setTint(themeManager.currentColors.textColor)
        return drawable
    }
}
