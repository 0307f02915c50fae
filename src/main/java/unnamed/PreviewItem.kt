/*
 * Models one picker row per app: the app label and icon, the comma-joined provider labels and the
 * first provider's preview image. A tap binds the chosen provider through the widget host and then
 * shows the primary screen.
 */
package unnamed

import android.app.Activity
import android.app.AlertDialog
import android.appwidget.AppWidgetProviderInfo
import android.content.pm.ApplicationInfo
import android.view.View
import android.view.ViewGroup
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.scrollbar.ScrollSection
import dralalio.launcher.widget.PrimaryWidgetPreview

/**
 * One app in the widget picker with the widget providers it offers. Tapping it adds its widget to
 * the home list; an app with several providers first asks which one.
 */
class PreviewItem(
    launcher: LauncherActivity,
    private val screen: PrimaryWidgetPreviewScreen,
    private val info: ApplicationInfo,
    private val providers: List<AppWidgetProviderInfo>,
) : ItemOptions(launcher, VIEW_TYPE, info.packageName.hashCode().toLong()) {

    private val label: String = info.loadLabel(screen.packageManager).toString()

    /**
     * A provider without a label contributes an empty string, keeping this list aligned with
     * providers for the dialog's index.
     */
    private val providerLabels: List<String> = providers.map { it.loadLabel(screen.packageManager) ?: "" }

    val sortKey: String = label.lowercase()

    /**
     * An empty label falls back to "#" for the scrollbar section.
     */
    override val item: ScrollSection = ScrollSection.ofCharacter(label.ifEmpty { "#" })

    override fun createTile(adapter: WidgetTileBase, parent: ViewGroup): WidgetTileBase.Tile =
        PrimaryWidgetPreview(activity, activity.widgetHost, parent)

    override fun bindViewHolder(viewHolder: WidgetTileBase.Tile) {
        require(viewHolder is PrimaryWidgetPreview)
        val context = viewHolder.view.context
        // Preview images are loaded at the screen's density.
        val density = context.resources.displayMetrics.densityDpi
        viewHolder.bindContent(
            label,
            providerLabels.joinToString(", "),
            info.loadIcon(screen.packageManager),
            providers.firstOrNull()?.loadPreviewImage(context, density)
        )
    }

    override fun onClick(holder: WidgetTileBase.Tile, target: View) {
        // Nothing happens when no main activity is available, since the dialog and the binding
        // need one.
        val activity = activity.mainActivity ?: return
        if (providers.size == 1) {
            addWidget(activity, providers[0])
        } else {
            // For zero or several providers a dialog lists the labels, and the tapped index picks
            // the same index in providers.
            AlertDialog.Builder(activity)
                .setTitle(label)
                .setItems(providerLabels.toTypedArray()) { _, which -> addWidget(activity, providers[which]) }
                .show()
        }
    }

    private fun addWidget(activity: Activity, provider: AppWidgetProviderInfo) {
        val launcher = screen.appComponent
        launcher.widgetHost.bindWidget(activity, provider)
        launcher.lifecycleHelper.showPrimaryScreen()
    }

    companion object {
        // View type of picker rows
        const val VIEW_TYPE = 14
    }
}
