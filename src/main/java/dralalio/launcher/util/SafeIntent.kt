package dralalio.launcher.util

import android.content.Intent

/**
 * Prepares an intent started from a context that may not be an activity: with newTask it starts in
 * a task of its own.
 */
fun Intent.setSafeIntent(newTask: Boolean = true): Intent {
    // Returns the same intent so calls chain; with newTask false the flags are left alone.
    if (newTask) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    return this
}
