// Stand-in for the Sesame bridge library (ninja.sesame.lib.bridge.v1), which no reachable registry
// serves. It keeps only the members the launcher calls and answers as the bridge does when the
// Sesame app is not installed: it never connects, has no shortcuts or results, runs no action and
// grants no integration.
package ninja.sesame.lib.bridge.v1

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.net.Uri

interface SesameInitOnComplete {
    fun onConnect()
    fun onDisconnect()
}

interface IntegrationOnComplete {
    fun onComplete(enabled: Boolean)
}

interface SuggestOnComplete {
    fun onComplete(results: SearchResults)
}

/** One step of a Sesame shortcut; [intent] is set for steps that start an activity. */
class ShortcutAction(val id: String, val intent: Intent?)

class SesameShortcut(
    val id: String?,
    val packageName: String?,
    val type: String,
    val plainLabel: String,
    val iconUri: Uri?,
    val actions: List<ShortcutAction>,
)

/** Results of one search; [iter] counts the searches, so later results compare greater. */
class SearchResults(
    val iter: Int,
    val queryTerm: String,
    val shortcutResults: List<SesameShortcut>?,
    val suggestions: List<SesameShortcut>,
)

object SesameFrontend {

    /** Binds to the Sesame app; without it there is nothing to bind to, so no callback comes. */
    fun init(context: Context, callback: SesameInitOnComplete) = Unit

    fun isConnected(): Boolean = false

    /** Registers the dialog Sesame shows to confirm the integration; kept by the app only. */
    fun setIntegrationDialog(context: Context, layout: Int, darkTheme: Boolean, negativeId: Int, positiveId: Int) = Unit

    fun getIntegrationState(context: Context): Boolean = false

    /** Asks Sesame to grant the integration; no Sesame app answers, so it stays off. */
    fun setIntegrationState(context: Context, enabled: Boolean, callback: IntegrationOnComplete) {
        callback.onComplete(false)
    }

    fun getRecentApps(limit: Int): List<SesameShortcut> = emptyList()

    fun getRecentAppShortcuts(packageName: String?, includeDynamic: Boolean, limit: Int): List<SesameShortcut> = emptyList()

    fun getRecentComponentShortcuts(component: ComponentName, includeDynamic: Boolean, limit: Int): List<SesameShortcut> =
        emptyList()

    fun createAppConfigIntent(packageName: String): Intent? = null

    /** Marks [intent] as sent by an app Sesame trusts; without Sesame it is returned unchanged. */
    fun addPackageAuth(context: Context, intent: Intent): Intent = intent

    fun runAction(context: Context, actionIds: Array<String>): Boolean = false

    /** Starts a search whose results come to [callback]; null when no search could start. */
    fun search(
        query: String, offset: Int, limit: Int, includeApps: Boolean,
        callback: SuggestOnComplete, suggestionLimit: Int,
    ): SearchResults? = null

    fun getShortcutInfo(context: Context, shortcut: SesameShortcut): ShortcutInfo? = null
}
