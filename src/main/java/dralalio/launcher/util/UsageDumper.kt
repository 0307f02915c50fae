package dralalio.launcher.util

import android.content.Intent
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.ui.HomeActivity
import unnamed.AppShortcut

/**
 * Shares the usage figures the launcher keeps per app (rank and priority, the inputs of the smart
 * sort) as plain text, one app per line, most used first.
 */
object UsageDumper {

    fun dumpUsage(launcher: LauncherActivity, activity: HomeActivity) {
        // Priority first and rank to break ties, both descending.
        val text = launcher.saveManager.getVisibleSlots()
            .sortedWith(compareByDescending<AppShortcut> { it.priority }.thenByDescending { it.rank })
            .joinToString("\n") { "${it.label}\t${it.appInfo.packageName}\t${it.rank}\t${it.priority}" }
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "usage")
            .putExtra(Intent.EXTRA_TEXT, text)
        // Sent through a chooser, so the user picks the receiving app.
        LauncherUtil.startChooser(activity, intent)
    }
}
