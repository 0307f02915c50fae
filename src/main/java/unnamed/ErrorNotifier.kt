package unnamed

import android.content.Context
import dralalio.launcher.util.ErrorReporter

/** Tells the user that an action failed. */
object ErrorNotifier {
    /**
     * Only tells the user; handled exceptions are logged through logException.
     */
    fun report(context: Context) = ErrorReporter.report(context)
}

/** Logs an exception that was handled. */
fun logException(e: Throwable) = ErrorReporter.logException(e)
