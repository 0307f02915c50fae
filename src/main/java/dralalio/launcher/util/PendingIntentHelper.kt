package dralalio.launcher.util

import android.content.Context
import android.content.Intent
import android.net.Uri

object PendingIntentHelper {

    /**
     * An intent that opens the package's page in the app store, where it can be installed again.
     */
    fun create(context: Context, packageName: String): Intent {
        return Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
