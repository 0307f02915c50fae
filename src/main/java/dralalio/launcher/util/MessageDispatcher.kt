package dralalio.launcher.util

import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.notification.NotificationListener
import dralalio.launcher.weather.LocationStore
import java.util.EnumMap
import unnamed.HomePagePresenter
import unnamed.PromptCard
import unnamed.PromptType

/**
 * Puts prompt cards on the home list and takes them off. [dispatch] checks whether the card of a
 * kind is still wanted (e.g. the default-home card only while another app is the default home)
 * and shows or removes it; a card whose request the user has acted on is removed.
 */
class MessageDispatcher(
    private val launcher: LauncherActivity,
    private val presenter: HomePagePresenter
) : PromptListener {

    private val preferences = launcher.preferences
    /**
     * At most one card per type; show checks this map before adding.
     */
    private val cards = EnumMap<PromptType, PromptCard>(PromptType::class.java)

    /**
     * This replaces any handler set before; a request while there is no main activity is dropped.
     */
    init {
        // The cards ask for their dialogs through the session hub; they open over the home screen.
        launcher.sessionTracker.dialogHandler = { type ->
            launcher.mainActivity?.let { type.show(it, launcher) }
        }
    }

    /** Shows the cards that are due when the home list is built. */
    fun start() {
        // Only these two types are dispatched here.
        dispatch(PromptType.DEFAULT_LAUNCHER)
        if (preferences.getBoolean(KEY_WEATHER_ENABLED, false)
            && preferences.getString(LocationStore.KEY_NAME, null).isNullOrEmpty()) {
            dispatch(PromptType.ENTER_LOCATION)
        }
    }

    fun dispatch(type: PromptType) {
        // Repeated calls change nothing: show skips a card that is there, remove skips one that is
        // gone.
        if (isWanted(type)) show(type) else remove(type)
    }

    override fun onPromptAction(card: PromptCard) {
        // Removed even if its condition still holds; a later dispatch of the type can show it
        // again.
        remove(card.promptType)
    }

    private fun isWanted(type: PromptType): Boolean = when (type) {
        PromptType.DEFAULT_LAUNCHER -> !LauncherUtil.isDefaultHome(launcher.context)
        PromptType.NOTIF_NO_PERMISSION -> launcher.notificationManager.isDotsEnabled()
                && !launcher.notificationManager.hasNotificationAccess()
        PromptType.NOTIF_ENABLE_DOTS -> !launcher.notificationManager.isDotsEnabled()
        PromptType.NOTIF_LISTENER_BROKEN -> launcher.notificationManager.isDotsEnabled()
                && launcher.notificationManager.hasNotificationAccess() && !NotificationListener.isAccessGranted()
        PromptType.MOST_USED_EXPLANATION -> preferences.getBoolean("dralalio.launcher.key.SHOW_MOST_USED_TUTORIAL", true)
        PromptType.MEDIA_EXPLANATION -> preferences.getBoolean("dralalio.launcher.key.SHOW_MEDIA_TUTORIAL", true)
        PromptType.CHANGELOG_SHORTCUTS -> preferences.getInt("dralalio.launcher.key.CHANGELOG_VERSION_CODE", 0) < 157
        PromptType.NO_FREE_WEATHER -> preferences.getBoolean(KEY_WEATHER_ENABLED, false)
        PromptType.NEW_YEAR -> preferences.getBoolean("dralalio.launcher.key.NEW_YEAR_SPECIAL", true)
        PromptType.ENTER_LOCATION -> preferences.getString(LocationStore.KEY_NAME, null).isNullOrEmpty()
        else -> true
    }

    private fun show(type: PromptType) {
        if (cards.containsKey(type)) return
        val card = PromptCard(launcher, this, type)
        cards[type] = card
        presenter.placeHsiAndExplain(card, true)
    }

    private fun remove(type: PromptType) {
        val card = cards.remove(type) ?: return
        // Marked dismissed before the presenter takes it off the list.
        card.dismissed = true
        presenter.placeHsiAndExplain(card, false)
    }

    private companion object {
        /**
         * Read both at start and in isWanted; a missing value means weather is off.
         */
        const val KEY_WEATHER_ENABLED = "dralalio.launcher.key.WEATHER_ENABLED"
    }
}
