/*
 * Ties the launcher's lifecycle and Home key events to a search session and keeps a Back history
 * of sections. The session opens in showSearch and closes in onPause; the isActivityResumed and
 * isSearchInProgress flags guard both. Stored times in milliseconds ignore Home presses within 300
 * ms of each other. They also keep Home key presses within 5 s of a pause from starting a
 * transition. addSection, onBack, onNewIntent and onDestroyScreen share the history list, and
 * onBack pops it to choose the screen Back returns to.
 */
package unnamed

import android.content.Context
import android.os.Handler
import android.view.inputmethod.InputMethodManager
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.notification.NotificationListener
import dralalio.launcher.ui.HomeActivity

class HomeSearchController(private val launcher: LauncherActivity) {
    private var isActivityResumed: Boolean = false
    /**
     * True from showSearch until onPause. While it is set, showSearch and onHomeKey do nothing
     * more.
     */
    private var isSearchInProgress: Boolean = false

    init {
        val imm = launcher.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    /**
     * Times from System.currentTimeMillis(), compared against each other for the 300 ms and 5000
     * ms windows.
     */
    private var lastHomeKeyTime: Long = 0
    private var lastHomePressTime: Long = 0
    private var lastPauseTime: Long = 0


    private fun refreshLauncher() {
        launcher.lifecycleHelper.refreshSearch()
    }

    /**
     * The search session is stopped only if one is running, but the widget host, notification
     * listener and pause time are always updated.
     */
    fun onPause() {
        if (isActivityResumed && isSearchInProgress) {
            isSearchInProgress = false
            launcher.shortcutManager.dismiss()
            launcher.scrollbarController.reset()
            launcher.sessionTracker.onSearchStopped()
        }
        launcher.widgetHost.setHostActive(false)
        NotificationListener.clearListener()
        lastPauseTime = System.currentTimeMillis()
    }


    fun onResume() {
        // Set before showSearch, because showSearch starts a session only once the activity is
        // resumed.
        isActivityResumed = true
        showSearch(System.currentTimeMillis())
        refreshLauncher()
    }

    fun onStop() {
        launcher.widgetHost.stopListening()
    }

    fun onFocusChanged() {
        launcher.widgetHost.startListening()
        if (isActivityResumed) {
            refreshLauncher()
        }
    }


    /**
     * Returns false while the scrollbar is scrolling. With allowTransition it refreshes the search
     * and returns true. Otherwise it returns true for a visible search bar, a shown popup or a
     * running transition. For example, with no bar, no popup and no transition the result is
     * false.
     */
    fun shouldShowSearch(allowTransition: Boolean = false): Boolean {
        if (launcher.scrollbarController.isScrolling()) {
            return false
        }

        return when {
            launcher.searchBar.isVisible && !allowTransition -> true
            launcher.shortcutManager.isPopupShown() && !allowTransition -> true
            allowTransition -> {
                launcher.lifecycleHelper.refreshSearch()
                allowTransition
            }
            launcher.lifecycleHelper.isTransitioning() -> true
            else -> allowTransition
        }
    }

    fun hideSearch() {
        if (isActivityResumed) launcher.lifecycleHelper.hasPreviousState()
    }

    fun onHomePressed(activity: HomeActivity, closeKeyboard: Boolean) {
        if (!isActivityResumed) return
        val time = System.currentTimeMillis()
        // Presses within 300 ms are dropped. After a press at 1000, one at 1250 is ignored and one
        // at 1301 is handled.
        if (time <= lastHomePressTime + 300) return
        lastHomePressTime = time
        activity.closeKeyboard(false)
        // Skipped when a Home key event came within 300 ms, since onHomeKey has already acted on
        // it.
        if (closeKeyboard && time > lastHomeKeyTime + 300) {
            if (launcher.lifecycleHelper.stateId == 0
                && launcher.preferences.getBoolean("dralalio.launcher.key.HOME_SEARCH", false)
                && !launcher.shortcutManager.isReplyPending()
                && !launcher.searchBar.isFocused
            ) {
                launcher.lifecycleHelper.showSearchUi()
            } else shouldShowSearch(allowTransition = true)
        }
    }

    fun onHomeKey(activity: HomeActivity) {
        lastHomeKeyTime = System.currentTimeMillis()
        launcher.widgetHost.setHostActive(true)
        if (isActivityResumed && !isSearchInProgress) {
            // Within 5 s of the last pause the search bar is only reset. A pause at 10000 and a
            // key at 14000 resets it; a key at 15001 goes through the state switch.
            if (lastHomeKeyTime > lastPauseTime + 5000) {
                val state = launcher.lifecycleHelper.stateId
                when (state) {
                    0, 1, 5 -> {
                        shouldShowSearch(allowTransition = true)

                        // Outside state 0 pending session work is cancelled, and the scroll reset
                        // is posted to run later on this thread's looper.
                        if (state != 0) {
                            launcher.sessionTracker.cancelPending()
                            Handler().post(
                                HomeActivityRunnable(activity)
                            )
                        }
                    }
                }
            } else {
                launcher.searchBar.reset()
            }

            launcher.lifecycleHelper.setLastHomeKey(lastHomeKeyTime)
            showSearch(lastHomeKeyTime)
        }
    }

    private class HomeActivityRunnable(private val activity: HomeActivity) : Runnable {
        override fun run() {
            activity.scrollController.reset()
        }
    }


    /**
     * Does nothing if a session is already running, so repeated calls from onResume and onHomeKey
     * start only one session.
     */
    private fun showSearch(time: Long) {
        if (isActivityResumed && !isSearchInProgress) {
            isSearchInProgress = true
            NotificationListener.bindListener(launcher.notificationManager)
            launcher.lifecycleHelper.presenter?.startMessages()
            launcher.releaseSettings()

            launcher.sessionTracker.onSearchStarted(time)
        }
    }


    /**
     * Sections left for another one, newest last; Back returns to them.
     */
    private val history = ArrayList<ActiveSection>()

    fun addSection(section: ActiveSection) {
        // Sections with a negative itemKey are never recorded. Removing first keeps each equal
        // section once, moved to the newest end.
        if (section.itemKey < 0) return
        history.remove(section)
        history.add(section)
    }

    /**
     * The home list is the first screen.
     */
    fun onCreateScreen() {
        launcher.lifecycleHelper.forceShowPrimaryScreen()
    }

    fun onStart(activity: HomeActivity) {
        // A start is handled the same as a Home key press.
        onHomeKey(activity)
    }

    /**
     * A Home press while the launcher had focus goes back to the home list; on the home list it
     * is handled like a Home press there.
     */
    fun onNewIntent(activity: HomeActivity, alreadyOnTop: Boolean) {
        val selector = launcher.lifecycleHelper
        // A press that finds the launcher on top and outside state 0 drops the whole history and
        // returns to the home list.
        if (alreadyOnTop && selector.stateId != 0) {
            history.clear()
            selector.showPrimaryScreen()
        } else {
            onHomePressed(activity, alreadyOnTop)
        }
    }

    /**
     * Back first goes to the current section, then to the last section left, then to the
     * section's parent or the home list.
     */
    fun onBack() {
        val selector = launcher.lifecycleHelper
        val current = selector.state
        if (current.onBackPressed()) return
        if (selector.stateId == 0) {
            history.clear()
            return
        }
        // Entries equal to the current section, or refused by showScreen, are dropped while
        // popping, so a failed step never returns later.
        while (history.isNotEmpty()) {
            val previous = history.removeAt(history.size - 1)
            if (previous != current && selector.showScreen(previous)) {
                history.remove(current)
                return
            }
        }
        // Used when the history runs out without a screen being shown.
        selector.hasPreviousState()
        history.remove(current)
    }

    fun onDestroyScreen() {
        history.clear()
        launcher.lifecycleHelper.onDestroyState()
    }

    companion object
}
