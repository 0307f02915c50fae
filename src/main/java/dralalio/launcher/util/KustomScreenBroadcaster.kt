/*
 * Broadcasts the current screen as a variable through one intent built once, with its action and
 * name extras fixed.
 */
package dralalio.launcher.util

import android.content.Context
import android.content.Intent

object KustomScreenBroadcaster {

    private val sendVarIntent = Intent("org.kustom.action.SEND_VAR")
            .putExtra("org.kustom.action.EXT_NAME", "niagara-launcher")
            .putExtra("org.kustom.action.VAR_NAME", "screen")

    @JvmStatic
    fun sendScreenState(context: Context, screen: Int?) {
        // Null maps to -1, 0 and 1 pass through, and any other screen becomes 2; each call
        // overwrites the value extra on the shared intent.
        val stateId = when (screen) {
            null -> -1
            0 -> 0
            1 -> 1
            else -> 2
        }
        context.sendBroadcast(sendVarIntent.putExtra("org.kustom.action.VAR_VALUE", stateId))
    }

}
