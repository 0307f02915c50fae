/*
 * Builds a home-screen prompt card for one PromptType and runs that type's action when the card is
 * tapped. At construction, companion lookups pick the title, icon and button label for the type
 * and pass the first two to PromptItemBase. bind shows or hides the label on a TextTile. onClick
 * first lets the base class handle the tap, then branches on the type. Some branches open
 * settings, dialogs or screens; others write a preference and then notify the optional listener.
 */
package unnamed

import android.content.Context
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.util.IdGenerator
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.PromptListener
import dralalio.launcher.util.WebLinkOpener
import unnamed.WidgetTileBase.Tile

/**
 * Passes the base class the literal 3, an id from IdGenerator for this type, and the resolved
 * title and drawable; all are fixed once the card is built.
 */
class PromptCard(
  activity: LauncherActivity,
  private val listener: PromptListener?,
  val promptType: PromptType
) : PromptItemBase(
    activity,
    3,
    IdGenerator.idForType(promptType),
    resolveTitle(activity.context, promptType),
    DrawableLoader.getDrawable(activity.context, getIconRes(promptType))
),
  Typed {
  /**
   * Set once per card: 10 for MOST_USED_EXPLANATION and 5 for every other type. promptType is
   * already set here, because constructor properties are initialized before body initializers.
   */
  private val maxItems: Int = computeMaxItems()
  // Button label; the label view is hidden when this is null
  private val text: CharSequence? = getButtonText(promptType).let {
    // A zero id is mapped to null instead of being looked up. Every branch of getButtonText
    // returns a string resource id, so only a 0 would hide the label.
    if (it != 0) context.resources.getString(it) else null
  }

  /**
   * Starts false and is not read or changed anywhere in this class.
   */
  var dismissed = false

  /**
   * Follows the enum's declaration order, so reordering PromptType changes this value.
   */
  override val type: Int
    get() = promptType.ordinal

  /**
   * Two cards are equal when their prompt types match, whatever their listener or dismissed flag.
   */
  override fun equals(other: Any?): Boolean =
    other is PromptCard && other.promptType == promptType

  /**
   * Mixes the base hash with the ordinal; for example, a base hash of 7 and ordinal 2 give 7*31+2
   * = 219.
   */
  override fun hashCode(): Int = super.hashCode() * 31 + promptType.ordinal

  override fun getMaxItems(): Int = maxItems

  override fun toString(): String =
    "BAnswzWOWg{JAnswymkY=${promptType}}"

  override fun bind(tile: Tile) {
    super.bind(tile)
    // Any tile other than a TextTile throws IllegalArgumentException here, after the base class
    // has already bound it.
    require(tile is WidgetTileBase.TextTile) { "Failed requirement for $tile" }
    // Copied to a local so the null check and the assignment use one value.
    val textValue = text
    tile.labelView.visibility = if (textValue == null) View.GONE else View.VISIBLE
    if (textValue != null) {
      tile.labelView.text = textValue
    }
  }

  override fun onClick(tile: Tile, view: View) {
    super.onClick(tile, view)
    // Only the five branches that write a preference also call the listener, and each does so
    // after that write. When the listener is null, those branches still write the preference.
    when (promptType) {
      PromptType.DEFAULT_LAUNCHER -> {
        LauncherUtil.openHomeSettings(launcher)
        // After the settings screen is opened, the prompt type itself is sent through the primary
        // state's message dispatcher.
        launcher.lifecycleHelper.requirePrimaryState().messageDispatcher.dispatch(promptType)
      }
      PromptType.NOTIF_NO_PERMISSION -> launcher.notificationManager.launchAccessDialog()
      PromptType.NOTIF_ENABLE_DOTS -> launcher.sessionTracker.showDialog(DialogType.SHOW_NOTIFICATION_DOTS_DIALOG)
      PromptType.MOST_USED_EXPLANATION -> {
        launcher.preferences.edit().putBoolean("dralalio.launcher.key.SHOW_MOST_USED_TUTORIAL", false).apply()
        listener?.onPromptAction(this)
      }
      PromptType.NO_FAVORITES ->
        launcher.lifecycleHelper.showScreen(SelectFavoritesAction(launcher, null))
      PromptType.UPDATE_LAUNCHER -> AppUpdateHelper.startUpdate(launcher, view)
      PromptType.NOTIF_LISTENER_BROKEN -> launcher.sessionTracker.showDialog(DialogType.SHOW_NOTIFICATIONS_BROKEN_DIALOG)
      PromptType.LONG_PRESS -> launcher.sessionTracker.showDialog(DialogType.SHOW_LONG_PRESS_DIALOG)
      PromptType.CHANGELOG_WIDGETS -> launcher.sessionTracker.showDialog(DialogType.LAUNCH_CHANGELOG)
      // Both purchase outcomes open the same upgrade dialog.
      PromptType.PURCHASE_FAILED,
      PromptType.PURCHASE_COMPLETE -> launcher.sessionTracker.showDialog(DialogType.LAUNCH_PRO_UPGRADE)
      PromptType.ENTER_LOCATION -> launcher.sessionTracker.showDialog(DialogType.OPEN_LOCATION_CHOOSER)
      PromptType.MEDIA_EXPLANATION -> {
        launcher.preferences.edit().putBoolean("dralalio.launcher.key.SHOW_MEDIA_TUTORIAL", false).apply()
        listener?.onPromptAction(this)
      }
      PromptType.CHANGELOG_SHORTCUTS -> {
        WebLinkOpener.openLink(
          context,
          "https://blog.example/shortcuts",
          view
        )
        // Stores the fixed value 157 under the changelog version key.
        launcher.preferences.edit().putInt("dralalio.launcher.key.CHANGELOG_VERSION_CODE", 157).apply()
        listener?.onPromptAction(this)
      }
      PromptType.NO_FREE_WEATHER -> {
        WebLinkOpener.openLink(
          context,
          "https://issues.example/1016",
          view
        )
        // Turns the weather setting off in addition to opening the link.
        launcher.preferences.edit().putBoolean("dralalio.launcher.key.WEATHER_ENABLED", false).apply()
        listener?.onPromptAction(this)
      }
      PromptType.NEW_YEAR -> {
        // Registers a NewYearListener on the event bus before the flag is cleared.
        launcher.eventBus.addListener(NewYearListener(launcher))
        launcher.preferences.edit().putBoolean("dralalio.launcher.key.NEW_YEAR_SPECIAL", false).apply()
        listener?.onPromptAction(this)
      }
    }
  }

  private fun computeMaxItems(): Int {
    // Example: a MOST_USED_EXPLANATION card reports 10 from getMaxItems, and a LONG_PRESS card
    // reports 5.
    return if (promptType == PromptType.MOST_USED_EXPLANATION) 10 else 5
  }

  companion object {
    /**
     * Called from the constructor's superclass arguments, which is why it lives in the companion
     * and takes the context explicitly. Each when in the companion is an expression with no else
     * branch, so adding a PromptType fails compilation until every mapping names it.
     */
    private fun resolveTitle(context: Context, type: PromptType): CharSequence {
      val title: Int = when (type) {
        PromptType.NO_FAVORITES -> R.string.tutorial_no_favorites
        // This branch and UPDATE_LAUNCHER return early, with the untranslated app name filled into
        // a format string. All other types fall through to the single lookup at the end.
        PromptType.DEFAULT_LAUNCHER -> return String.format(
          context.resources.getString(R.string.whichHomeApplicationNamed),
          context.getString(R.string.app_name_untranslated)
        )
        PromptType.UPDATE_LAUNCHER -> return String.format(
          context.resources.getString(R.string.update_prompt_title),
          context.getString(R.string.app_name_untranslated)
        )
        PromptType.NOTIF_NO_PERMISSION -> R.string.title_missing_notification_access
        PromptType.NOTIF_LISTENER_BROKEN -> R.string.dialog_notifications_broken_title
        PromptType.NOTIF_ENABLE_DOTS -> R.string.notification_dots_enable_title_long
        PromptType.MOST_USED_EXPLANATION -> R.string.tutorial_recently_used
        PromptType.LONG_PRESS -> R.string.tutorial_long_press_text
        PromptType.MEDIA_EXPLANATION -> R.string.tutorial_music
        PromptType.PURCHASE_FAILED -> R.string.purchase_failed
        PromptType.PURCHASE_COMPLETE -> R.string.purchase_verification_complete
        PromptType.ENTER_LOCATION -> R.string.weather_enter_location
        PromptType.CHANGELOG_WIDGETS -> R.string.changelog_widgets_summary
        PromptType.CHANGELOG_SHORTCUTS -> R.string.changelog_shortcuts
        PromptType.NO_FREE_WEATHER -> R.string.pref_weather_warning
        PromptType.NEW_YEAR -> R.string.dialog_usage_title
      }
      // Reached only for the types that map to a plain string resource.
      return context.resources.getString(title)
    }

    private fun getIconRes(type: PromptType): Int {
      return when (type) {
        PromptType.DEFAULT_LAUNCHER -> R.drawable.ic_outline_home_24dp
        // Both notification-access problems share one message icon.
        PromptType.NOTIF_NO_PERMISSION, PromptType.NOTIF_LISTENER_BROKEN -> R.drawable.ic_outline_message_24px
        PromptType.NOTIF_ENABLE_DOTS -> R.drawable.ic_outline_switch_on_24dp
        PromptType.MOST_USED_EXPLANATION -> R.drawable.ic_outline_clock_24dp
        PromptType.NO_FAVORITES -> R.drawable.ic_round_star_border_24px
        PromptType.UPDATE_LAUNCHER -> R.drawable.ic_outline_get_app_24px
        PromptType.ENTER_LOCATION -> R.drawable.ic_outline_location_on_24px
        PromptType.LONG_PRESS -> R.drawable.ic_outline_touch_app_24px
        PromptType.CHANGELOG_WIDGETS -> R.drawable.ic_outline_fiber_new_24px
        PromptType.PURCHASE_FAILED -> R.drawable.ic_error_outline_24px
        PromptType.PURCHASE_COMPLETE -> R.drawable.ic_outline_niagara
        PromptType.MEDIA_EXPLANATION -> R.drawable.ic_outline_music_note_24px
        PromptType.CHANGELOG_SHORTCUTS -> R.drawable.ic_baseline_link_24px
        PromptType.NO_FREE_WEATHER -> R.drawable.ic_info_outline_white_24dp
        PromptType.NEW_YEAR -> R.drawable.ic_fireworks_24dp
      }
    }

    private fun getButtonText(type: PromptType): Int {
      return when (type) {
        // Eight types share the platform's standard OK label.
        PromptType.DEFAULT_LAUNCHER,
        PromptType.MOST_USED_EXPLANATION,
        PromptType.CHANGELOG_WIDGETS,
        PromptType.PURCHASE_FAILED,
        PromptType.PURCHASE_COMPLETE,
        PromptType.NO_FAVORITES,
        PromptType.MEDIA_EXPLANATION,
        PromptType.ENTER_LOCATION -> android.R.string.ok
        PromptType.NOTIF_NO_PERMISSION -> R.string.notification_access_positive
        PromptType.NOTIF_ENABLE_DOTS -> R.string.notification_dots_enable_button_info
        PromptType.UPDATE_LAUNCHER -> R.string.update_prompt_positive
        PromptType.NOTIF_LISTENER_BROKEN -> R.string.dialog_notifications_broken_info_button
        PromptType.LONG_PRESS -> R.string.tutorial_long_press_positive
        PromptType.NO_FREE_WEATHER -> R.string.pref_weather_warning_summary
        // The shortcuts changelog and the new-year prompt share the same "more" label.
        PromptType.CHANGELOG_SHORTCUTS, PromptType.NEW_YEAR -> R.string.button_more
      }
    }
  }
}
