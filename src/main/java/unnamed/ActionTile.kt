/*
 * Builds a launcher tile from an Action value: companion helpers pick its title and icon before
 * the LabeledIconItem constructor runs, and its id comes from IdGenerator for that action. On
 * click, the base handling runs first, then the action either starts an external target through
 * IntentLauncher or opens a screen through the activity's lifecycleHelper. Binding requires a
 * BadgeViewHolder and always hides its menu view.
 */
package unnamed

import androidx.appcompat.content.res.AppCompatResources
import unnamed.WidgetTileBase.BadgeViewHolder
import unnamed.WidgetTileBase.Tile
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.scrollbar.ScrollSection
import dralalio.launcher.util.IdGenerator

/**
 * Tile that triggers a launcher action when clicked.
 */
class ActionTile(launcherActivity: LauncherActivity, private val action: Action)
    : LabeledIconItem(launcherActivity, 3, resolveTitle(launcherActivity.context, action), resolveIcon(launcherActivity.context, action),
        IdGenerator.idForKind(action)) {

    /**
     * resolveIcon uses a when expression over these constants, so a new constant without an icon
     * branch will not compile; also add branches to onClick and resolveTitle.
     */
    enum class Action {SETTINGS, HIDDEN_APPS, STREAM, PRO_UPGRADE, MOVE_FAVORITES, SELECT_FAVORITES, MEDIA_PRO_REQUIRED, MEDIA_EDIT}


    /**
     * Places every action tile in the actionable-items section of the scrollbar controller.
     */
    override fun getScrollbarPolicy(): ScrollSection = activity.scrollbarController.actionableItems

    override fun onClick(holder: Tile, view: View) {
        // Base click handling runs before the action-specific dispatch below.
        super.onClick(holder, view)

        when (action) {
            ActionTile.Action.SETTINGS -> {
                IntentLauncher.launch(activity.mainActivity, LaunchTarget.LAUNCH_SETTINGS)
            }
            ActionTile.Action.HIDDEN_APPS -> {
                activity.lifecycleHelper.showHelpScreen()
                activity.analytics.logEvent("menu_open_hidden_apps")
            }
            ActionTile.Action.MOVE_FAVORITES -> {
                activity.lifecycleHelper.showDetailScreen()
            }
            ActionTile.Action.STREAM -> {
                IntentLauncher.launch(activity.mainActivity, LaunchTarget.LAUNCH_STREAM)
            }
            // Both constants open the same upgrade target; they differ only in the title and icon
            // they resolve.
            ActionTile.Action.PRO_UPGRADE, ActionTile.Action.MEDIA_PRO_REQUIRED -> {
                IntentLauncher.launch(activity.mainActivity, LaunchTarget.LAUNCH_PRO_UPGRADE)
            }
            ActionTile.Action.SELECT_FAVORITES -> {
                activity.lifecycleHelper.showScreen(SelectFavoritesAction(activity, null))
            }
            ActionTile.Action.MEDIA_EDIT -> {
                activity.lifecycleHelper.showScreen(EditMediaAction(activity))
            }
        }

    }

    override fun bind(holder: Tile) {
        // Throws IllegalArgumentException for any other Tile type; after the check, holder is
        // smart-cast so menuView can be accessed.
        require(holder is BadgeViewHolder)
        super.bind(holder)
        // Set after super.bind, so it overrides any visibility the base binding gave the menu
        // view.
        holder.menuView.visibility = View.GONE
    }

    companion object ItemAppearance {
        private fun resolveIcon(context: Context, action: Action): Drawable {
            val id = when (action) {
                ActionTile.Action.SETTINGS -> R.drawable.ic_outline_settings_24dp
                ActionTile.Action.HIDDEN_APPS -> R.drawable.ic_outline_eye_crossed_24dp
                ActionTile.Action.MEDIA_PRO_REQUIRED -> R.drawable.ic_outline_music_note_24px
                ActionTile.Action.MOVE_FAVORITES -> R.drawable.ic_unfold_more_black_24dp
                ActionTile.Action.SELECT_FAVORITES -> R.drawable.ic_add_white_24dp
                ActionTile.Action.STREAM -> R.drawable.ic_outline_layers_24px
                ActionTile.Action.PRO_UPGRADE -> R.drawable.ic_outline_niagara
                ActionTile.Action.MEDIA_EDIT -> R.drawable.ic_outline_edit_24px
            }
            // The !! throws NullPointerException if the drawable resource cannot be loaded.
            return AppCompatResources.getDrawable(context, id)!!
        }

        private fun resolveTitle(context: Context, action: Action): CharSequence {
            // Every branch except MEDIA_PRO_REQUIRED overwrites this value; that branch returns
            // early.
            var id = R.string.purchase_pro_title
            when (action) {
                ActionTile.Action.SETTINGS -> id = R.string.app_list_button_settings
                ActionTile.Action.HIDDEN_APPS -> id = R.string.category_blacklist
                ActionTile.Action.MOVE_FAVORITES -> id = R.string.pref_move_favorites
                ActionTile.Action.SELECT_FAVORITES -> id = R.string.pref_select_favorites
                ActionTile.Action.STREAM -> id = R.string.title_stream
                ActionTile.Action.PRO_UPGRADE -> id = R.string.purchase_pro_title
                // Formats purchase_pro_required with the pro title string as its argument instead
                // of using a plain resource id.
                ActionTile.Action.MEDIA_PRO_REQUIRED -> return context.getString(R.string.purchase_pro_required, context.getString(R.string.purchase_pro_title))
                ActionTile.Action.MEDIA_EDIT -> id = R.string.app_options_edit
            }
            return context.resources.getString(id)
        }
    }
}
