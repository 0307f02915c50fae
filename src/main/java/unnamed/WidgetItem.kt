package unnamed

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.UserManager
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.imported.LauncherWidgetHostView
import dralalio.launcher.savesystem.sql.IntPair
import dralalio.launcher.scrollbar.ScrollSection
import dralalio.launcher.util.NotificationKey
import dralalio.launcher.widget.WidgetHost
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The app widget on the home list, from its stored row: the row id is the app widget id, the uri
 * the provider component, rank the height in pixels (0: the provider's default), level the serial
 * number of the provider's user.
 */
class WidgetItem(component: AppComponent, private val profile: ItemInfo2) : ItemInfo(
    component,
    NotificationKey(
        ComponentName.unflattenFromString(profile.uri)?.packageName ?: "",
        component.context.getSystemService(UserManager::class.java)!!.getUserForSerialNumber(profile.level.toLong())
    ),
    IntPair(profile.id, CONTAINER_ID),
) {

    init {
        bind(profile.id, "widget", profile.name, null, profile.flags, ScrollSection(1), profile.sortOrder, profile.rank)
    }

    val widgetId: Int
        get() = profile.id

    val providerKey: ComponentName?
        get() = ComponentName.unflattenFromString(profile.uri)

    private val providerInfo: AppWidgetProviderInfo?
        get() = AppWidgetManager.getInstance(context).getAppWidgetInfo(widgetId)

    private val rowHeight: Int
        get() = launcher.layoutInfo.toPixels(1)

    /**
     * Rows of the home list the provider asks for at least.
     */
    val defaultSpan: Int
        get() {
            val minHeight = providerInfo?.minHeight ?: return 1
            return maxOf(1, ceil(minHeight.toFloat() / maxOf(1, rowHeight)).toInt())
        }

    /**
     * Height of the host view: the one set by resizing, else the default span.
     */
    val height: Int
        get() = if (priority > 0) priority else launcher.layoutInfo.toPixels(defaultSpan)

    override val defaultIcon: Drawable
        get() = providerInfo?.loadIcon(context, context.resources.displayMetrics.densityDpi)
            ?: context.getDrawable(R.drawable.ic_widget_placeholder)!!

    override fun isEditable(): Boolean = false

    /**
     * The widget takes its own taps; the row launches nothing.
     */
    override fun launch(activity: LauncherActivity, view: View?, options: ItemOptions?, bundle: Bundle?) {
    }

    fun getFillScreenMode(): Int = launcher.preferences.getInt(WidgetHost.KEY_FILL_SCREEN_MODE, 0)

    /**
     * A height between one row and the screen height.
     */
    fun clampPosition(position: Int): Int =
        position.coerceIn(maxOf(1, rowHeight), context.resources.displayMetrics.heightPixels)

    fun setHeight(height: Int) {
        bind(profile.id, "widget", profile.name, icon, profile.flags, ScrollSection(1), rank, clampPosition(height))
    }

    /**
     * Writes the row with the current height; blocks, so call it off the main thread.
     */
    fun persist() {
        launcher.database.saveDao.updateWidget(
            ItemInfo2(profile.id, profile.name, profile.description, System.currentTimeMillis(), profile.created,
                profile.type, profile.iconPath, profile.uri, profile.flags, priority, profile.sortOrder, profile.level)
        )
    }

    suspend fun save() = withContext(Dispatchers.IO) { persist() }

    /**
     * Sizes [hostView] in the tile [view]; [force] also moves it to this item's widget id when it
     * shows another one.
     */
    fun bindHostView(view: View, hostView: LauncherWidgetHostView, force: Boolean) {
        if (force && hostView.appWidgetId > 0 && hostView.appWidgetId != widgetId) {
            hostView.launcher.widgetHost.rebindView(hostView, this)
        }
        hostView.item = this
        hostView.applyLayout(height, getFillScreenMode() == 1)
    }

    /**
     * The same widget under the id the system gave it after a restore.
     */
    fun withWidgetId(newId: Int): WidgetItem {
        val moved = ItemInfo2(newId, profile.name, profile.description, profile.lastModified, profile.created,
            profile.type, profile.iconPath, profile.uri, profile.flags, priority, profile.sortOrder, profile.level)
        return WidgetItem(launcher, moved)
    }

    companion object {
        // Widget rows are container 1 of the stored items
        const val CONTAINER_ID = 1
    }
}
