package dralalio.launcher.util

import android.content.Context

/** Logs this failure; the user is not told. */
fun Throwable.logError() = ErrorReporter.logException(this)

/** Reports this failure and tells the user that the action failed. */
fun Throwable.reportError(context: Context) = ErrorReporter.report(this, context)
