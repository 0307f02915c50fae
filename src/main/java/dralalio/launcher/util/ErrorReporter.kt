package dralalio.launcher.util

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.StrictMode
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.annotation.StringRes
import com.android.billingclient.api.BillingResult
import com.auth0.android.jwt.JWT
import dralalio.launcher.R
import unnamed.EntitlementRules

/**
 * Reports failures: exceptions go to the log (there is no crash-reporting service), and failures the
 * user caused or should know about are shown as a short toast.
 */
object ErrorReporter {
    private const val TAG = "ErrorReporter"

    /** VM policy checks used by debuggable builds. */
    fun configure(builder: StrictMode.VmPolicy.Builder) {
        // Only leak detection is added here; the caller picks the penalties and builds the policy.
        builder.detectLeakedSqlLiteObjects()
            .detectLeakedClosableObjects()
            .detectLeakedRegistrationObjects()
            .detectActivityLeaks()
    }

    /**
     * The response code and the billing library's debug message, in one line for the log.
     */
    fun getMessage(result: BillingResult): String =
        "Billing response ${result.responseCode}: ${result.debugMessage}"

    fun logException(e: Throwable) {
        // Warning level, for failures that are expected; the report overloads log at error level.
        Log.w(TAG, e)
    }

    fun report(e: Throwable) {
        Log.e(TAG, "Reported", e)
    }

    fun report(e: Throwable, message: String) {
        Log.e(TAG, message, e)
    }

    /** Reports [e] and tells the user that the action failed. */
    fun report(e: Throwable, context: Context) {
        // It is logged first, then the generic toast is shown; the toast does not say what went
        // wrong.
        report(e)
        report(context)
    }

    /**
     * Same as report(e, context), for callers that pass the context first.
     */
    fun report(context: Context, e: Throwable) = report(e, context)

    /** Tells the user that the action failed. */
    fun report(context: Context) = showToast(context, R.string.error_generic)

    /** Runs [block]; a failure is reported instead of thrown. */
    fun report(block: () -> Unit) {
        // Only RuntimeException is caught; other exceptions and errors thrown by block still
        // propagate.
        try {
            block()
        } catch (e: RuntimeException) {
            report(e)
        }
    }

    /**
     * These three all show the same generic error toast.
     */
    fun showError(context: Context) = report(context)
    fun reportFailure(context: Context) = report(context)
    fun reportActionFailure(context: Context) = report(context)
    fun reportEmpty(context: Context) = showToast(context, R.string.error_nothing_found)
    fun reportLaunchFailure(context: Context) = showToast(context, R.string.error_launch_failed)
    fun reportUninstallFailure(context: Context) = showToast(context, R.string.error_uninstall_failed)
    fun reportAppInfoFailure(context: Context) = showToast(context, R.string.error_app_info_failed)
    fun reportKitPress(context: Context) = showToast(context, R.string.error_press_kit)
    fun showPinError(context: Context) = showToast(context, R.string.error_pin_failed)
    fun showActivityError(context: Context) = showToast(context, R.string.error_activity_not_found)
    fun showActivityNotFound(context: Context) = showActivityError(context)
    fun showActivityFallbackError(context: Context) = showToast(context, R.string.error_activity_fallback)

    fun showToast(context: Context, @StringRes text: Int) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }

    /** The view's bounds on screen, used as the source bounds of what it launches. */
    fun viewRect(view: View): Rect {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        // E.g. a view at (40, 100) of 200×80 px gives Rect(40, 100, 240, 180).
        return Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
    }

    /** Flags for an intent started from outside an activity task. */
    fun applyIntentFlags(intent: Intent, clearTop: Boolean) {
        // NEW_TASK is needed when the starting context is not an activity; CLEAR_TOP also finishes
        // activities above an existing instance in that task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (clearTop) intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }

    /** Throws when the purchase token's signature does not verify under [rules]. */
    fun verifyToken(token: JWT, rules: EntitlementRules) {
        rules.verify(token)
    }
}

/** Reports this exception through [ErrorReporter]. */
fun Throwable.report() = ErrorReporter.report(this)
