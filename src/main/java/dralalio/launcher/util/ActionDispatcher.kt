package dralalio.launcher.util

import unnamed.SettingsAction

/** Hands each action once to the screen that observes it. */
class ActionDispatcher : SingleEventLiveData<SettingsAction>() {

    fun dispatch(action: SettingsAction) {
        setPendingValue(action)
    }
}
