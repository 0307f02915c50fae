package unnamed

import android.content.Context
import android.content.Intent
import android.os.Bundle
import dralalio.launcher.scrollbar.ScrollSection
import dralalio.launcher.util.LauncherUtil
import ninja.sesame.lib.bridge.v1.ShortcutAction

/** The first letter or digit of [text], upper-cased; null when it has none. */
fun firstLetter(text: String): Char? = text.firstOrNull { it.isLetterOrDigit() }?.uppercaseChar()

/** The non-blank parts of [text] between any of [delimiters]. */
fun splitLines(text: String, delimiters: Array<String>): List<String> =
    text.split(*delimiters).filter { it.isNotBlank() }

/**
 * The intent that starts what [intents] describe: the last one, which the others lead up to.
 * With no intents it is an empty intent, which no activity takes.
 */
fun makeIntent(intents: Array<Intent>): Intent = intents.lastOrNull() ?: Intent()

/**
 * A legacy shortcut needs an intent; one that only starts an app's main activity adds nothing the
 * app list does not already show.
 */
fun LauncherUtil.isInvalidShortcutIntent(intent: Intent?): Boolean = intent == null || isLauncherIntent(intent)

/** The ids Sesame runs a shortcut's actions by, in order. */
fun List<ShortcutAction>.toActionIds(): Array<String> = map { it.id }.toTypedArray()

/**
 * Starts a shortcut's activities; several intents are started as one back stack.
 */
object ActivityLauncher {
    fun startActivity(context: Context, intent: Intent, options: Bundle?) = IntentLauncher.launch(context, intent, options)

    fun startActivity(context: Context, intents: Array<Intent>, options: Bundle?) {
        intents.firstOrNull()?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivities(intents, options)
    }
}

/** The section of an item sorted under [label]: its first character, "#" when it has none. */
fun ScrollSection.Companion.fromType(label: String): ScrollSection = ScrollSection.ofCharacter(label.ifEmpty { "#" })
