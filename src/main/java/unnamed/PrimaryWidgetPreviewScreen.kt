/*
 * Builds a screen that lists installed widget providers, grouped by the app that owns them and
 * sorted by each group's sort key, with a suggestions entry placed first. The companion's launch
 * refuses to open it in safe mode. The constructor registers the screen as a provider-change
 * listener on the activity's widget host, and onDestroy removes it again. refresh calls
 * launchUpdate, and the list itself is built in updateHSIListAndScrollbarAsync: filtering,
 * grouping and sorting run on Dispatchers.Default, and items and sections are assigned only after
 * withContext returns.
 */
package unnamed

import android.appwidget.AppWidgetProviderInfo
import android.content.pm.PackageManager
import android.widget.Toast
import dralalio.launcher.R
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.imported.BaseWidgetHost
import dralalio.launcher.scrollbar.ScrollSectionList
import dralalio.launcher.util.ErrorReporter
import dralalio.launcher.util.HiddenPackages
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.WidgetFilter
import dralalio.launcher.widget.WidgetHost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PrimaryWidgetPreviewScreen private constructor(activity: LauncherActivity) : BaseScreen(activity, 14), BaseWidgetHost.ProviderChangeListener {
    private val label: CharSequence
    private val host: WidgetHost
    val primaryMinHeight: Int
    val primaryMaxHeight: Int
    val packageManager: PackageManager
    val queryMatcher: QueryMatcher

    override val title: CharSequence
        get() = this.label

    init {
        this.label = activity.context.getText(activity.widgetHost.labelRes)
        this.host = activity.widgetHost
        val res = activity.context.resources
        this.primaryMinHeight = res.getDimensionPixelSize(R.dimen.widget_preview_primary_min_height)
        this.primaryMaxHeight = res.getDimensionPixelSize(R.dimen.widget_preview_primary_max_height)
        this.packageManager = activity.context.packageManager!!

        this.queryMatcher = QueryMatcher(activity)

        // This pairs with removeListener in onDestroy, so each screen instance registers once and
        // unregisters once over its lifetime.
        activity.widgetHost.addListener(this)
    }

    public override fun refresh() {
        launchUpdate()
    }

    override fun onDestroy() {
        super.onDestroy()
        appComponent.widgetHost.removeListener(this)
    }

    override fun onOpenSettings(): Boolean {
        appComponent.sessionTracker.showDialog(DialogType.LAUNCH_SETTINGS)
        return true
    }

    override suspend fun updateHSIListAndScrollbarAsync() {
        val scrollList = withContext(Dispatchers.Default) {
            val providers = this@PrimaryWidgetPreviewScreen.host.installedProviders
            val previews = HashMap<String, MutableList<AppWidgetProviderInfo>>()
            val appItems = ArrayList<PreviewItem>()

            val isEmui = LauncherUtil.isEmui()
            for (provider in providers) {
                if (WidgetFilter.isExcluded(provider)) {
                    continue
                }

                // On EMUI, skip Huawei's own providers and the hidden packages
                val pkg = provider.provider.packageName
                // When LauncherUtil.isEmui() is true, providers whose package name contains the
                // given text in any letter case are dropped, as are those in
                // HiddenPackages.packages.
                if (isEmui && (pkg.contains("huawei", ignoreCase = true)
                            || HiddenPackages.packages.contains(pkg))) {
                    continue
                }

                // Providers are grouped by owning package, so a package with three providers ends
                // up as one list of three and later as one PreviewItem.
                val list = previews.getOrPut(provider.provider.packageName) { mutableListOf() }
                list.add(provider)
            }

            previews.forEach { (pkg, list) ->
                val info = LauncherUtil.getApplicationInfo(this@PrimaryWidgetPreviewScreen.packageManager, pkg)
                // If the application info for a package cannot be resolved, that package is
                // dropped together with all of its providers.
                if (info != null) {
                    appItems.add(PreviewItem(
                        this@PrimaryWidgetPreviewScreen.appComponent,
                        this@PrimaryWidgetPreviewScreen,
                        info,
                        list
                    ))
                }
            }

            // The capacity is the app count plus one for the suggestions entry. That entry stays
            // at the top because only appItems are sorted before being appended after it.
            val result = ScrollSectionList(this@PrimaryWidgetPreviewScreen.appComponent,
                appItems.size + 1)
            result.addItem(SuggestionsStore<Any?>(this@PrimaryWidgetPreviewScreen.appComponent, this@PrimaryWidgetPreviewScreen.appComponent.iconDatabase))

            appItems.sortedBy { it.sortKey }.forEach { appItem ->
                result.addItem(appItem)
            }
            result
        }

        if (scrollList.items.isEmpty()) {
            ErrorReporter.reportEmpty(this.appComponent.context)
        }

        this.items = scrollList.items
        this.sections = scrollList.sections
    }

    companion object {
        fun launch(activity: LauncherActivity): Boolean {
            val context = activity.context
            // In safe mode a toast is shown instead of the screen, and false tells the caller that
            // nothing was opened.
            if (context.packageManager.isSafeMode) {
                Toast.makeText(context, R.string.safemode_widget_error, Toast.LENGTH_SHORT).show()
                return false
            }

            activity.lifecycleHelper.showScreen(PrimaryWidgetPreviewScreen(activity))
            return true
        }
    }
}
