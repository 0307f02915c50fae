package dralalio.launcher.util

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import dralalio.launcher.core.LauncherApplication

/** Home-screen helpers: the Google search button and the labels of the home list. */
object HomeUtil {

    private const val GOOGLE_APP = "com.google.android.googlequicksearchbox"

    /**
     * Global search aimed at the Google app only; NEW_TASK because the caller's context may not be
     * an activity.
     */
    private fun googleSearchIntent(): Intent =
        Intent(SearchManager.INTENT_ACTION_GLOBAL_SEARCH)
            .setPackage(GOOGLE_APP)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** Whether the Google app can take a search. */
    fun isGoogleSearchAvailable(context: Context): Boolean =
        context.packageManager.resolveActivity(googleSearchIntent(), PackageManager.MATCH_DEFAULT_ONLY) != null

    /** Opens the Google app's search, or a web search where the Google app is missing. */
    fun openGoogleSearch(context: Context) {
        // Resolved again on every open, so an install or removal of the Google app since the last
        // open is seen.
        val intent = if (isGoogleSearchAvailable(context)) googleSearchIntent()
        else Intent(Intent.ACTION_WEB_SEARCH).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        LauncherUtil.startActivitySafely(context, intent)
    }

    /** Closes system dialogs and the notification shade, which would cover the search. */
    fun prepareSearch(context: Context) {
        try {
            // The broadcast is deprecated but still tried; the SecurityException below covers
            // systems that refuse it.
            @Suppress("DEPRECATION")
            context.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
        } catch (e: SecurityException) {
            // Newer systems close them themselves and refuse the broadcast.
        }
    }

    /** Shows or hides the labels of the home list as the preference now says. */
    fun updateLabels(context: Context) {
        LauncherApplication.getLauncher(context).lifecycleHelper.requirePrimaryState().refreshClockLabels(true)
    }
}
