/*
 * Gathers stateless Android helpers for the launcher: starting activities, choosers and pending
 * intents with launch options, checking which app is the default home screen and whether the
 * device runs EMUI, retrying suspend work with a doubling delay, haptic feedback, drawing widget
 * previews to bitmaps and keeping sorted lists in order. The functions do not depend on each
 * other's call order, and the object holds no state of its own. Version checks are read from
 * DeviceConfig each time they are used, and thread checks only act in debuggable builds. Most
 * failures are passed to ErrorReporter or turned into null, false or 0 rather than thrown.
 */
package dralalio.launcher.util

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityOptions
import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetProviderInfo
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.DeadObjectException
import android.os.Environment
import android.os.Looper
import android.os.Parcelable
import android.os.TransactionTooLargeException
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.RemoteViews
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.notification.NotificationListener
import dralalio.launcher.savesystem.EntityException
import dralalio.launcher.ui.FakeActivity
import dralalio.launcher.ui.HomeActivity
import java.io.File
import java.util.Collections
import java.util.Comparator
import kotlinx.coroutines.delay
import androidx.core.content.pm.PackageInfoCompat

object LauncherUtil {

    /**
     * Sets sourceBounds on the caller's intent so the launch can start from the tapped rectangle.
     * The default options bundle is built again on every call. ActivityNotFoundException shows the
     * fallback error, and any other exception shows the generic activity error.
     */
    fun startActivitySafely(context: Context, intent: Intent, bounds: Rect? = null, bundle: Bundle? = LaunchOptions.makeOptionsBundle(context)) {
        try {
            intent.sourceBounds = bounds
            intent.setSafeIntent()
            context.startActivity(intent, bundle)
        } catch (e: ActivityNotFoundException) {
            ErrorReporter.showActivityFallbackError(context)
        } catch (e: Exception) {
            ErrorReporter.showActivityError(context)
        }
    }

    /**
     * Uses options built from the given view instead of the context.
     */
    fun startChooser(context: Context, intent: Intent, view: View) = startChooser(context, intent, LaunchOptions.makeViewOptionsBundle(view))
    /**
     * The chooser is created with no title. Only ActivityNotFoundException is caught here, so
     * other exceptions reach the caller.
     */
    fun startChooser(context: Context, intent: Intent, options: Bundle? = LaunchOptions.makeOptionsBundle(context), newTask: Boolean = true) {
        try {
            val safeIntent = Intent.createChooser(intent, null)
            safeIntent.setSafeIntent(newTask)
            context.startActivity(safeIntent, options)
        } catch (e: ActivityNotFoundException) {
            ErrorReporter.showActivityError(context)
        }
    }

    /**
     * Looks only at the cause, not at the exception itself. A bare DeadObjectException passed in
     * directly returns false.
     */
    fun isRemoteServiceError(e: Exception): Boolean {
        return e.cause is TransactionTooLargeException || e.cause is DeadObjectException
    }

    /**
     * FakeActivity is set to enabled only for the moment the HOME intent is sent, then set back to
     * its manifest default. DONT_KILL_APP keeps this process alive across both changes.
     */
    private fun openHomeScreen(context: Context) {
        try {
            val pm = context.packageManager
            val fakeActivity = ComponentName(context, FakeActivity::class.java)
            pm.setComponentEnabledSetting(fakeActivity, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
            context.startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            pm.setComponentEnabledSetting(fakeActivity, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP)
        } catch (e: ActivityNotFoundException) {
            ErrorReporter.showActivityError(context)
        } catch (e: Exception) {
            ErrorReporter.showActivityError(context)
            ErrorReporter.logException(e)
        }
    }

    // a missing property (lookup failed) on a Huawei device still counts as EMUI
    fun isEmui() = isHuawei() && getSystemProperty("ro.build.version.emui")?.isNotEmpty() != false

    /**
     * On EMUI it first tries the system home-app settings screen and falls back to openHomeScreen
     * if that fails. On every other device it goes straight to openHomeScreen.
     */
    @JvmStatic
    fun openHomeSettings(activity: LauncherActivity) {
        val context = activity.context
        if (isEmui()) {
            try {
                context.startActivity(Intent(Settings.ACTION_HOME_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (e: Exception) {
                ErrorReporter.logException(e)
                openHomeScreen(context)
            }
        } else {
            openHomeScreen(context)
        }
    }

    /**
     * The HOME intent is limited to this app's package, so it resolves to this launcher even when
     * another home app is the default. The enter animation is 0 and the exit animation is the
     * platform fade-out.
     */
    fun returnToHomeAnimated(context: Context) {
        context.startActivity(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .setPackage(context.packageName).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            android.app.ActivityOptions.makeCustomAnimation(context, 0, android.R.anim.fade_out).toBundle()
        )
    }

    /**
     * Schedules a one-shot RTC alarm 100 ms ahead that opens HomeActivity, then ends the process,
     * so the alarm starts the app again. FLAG_CANCEL_CURRENT replaces any earlier pending intent
     * that has the same request code.
     */
    fun restartApp(context: Context) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
        if (am != null) {
            am.set(AlarmManager.RTC, System.currentTimeMillis() + 100, PendingIntent.getActivity(context, 15476, Intent(context, HomeActivity::class.java), PendingIntent.FLAG_CANCEL_CURRENT))
            System.exit(0)
        } else {
            ErrorReporter.showActivityError(context)
        }
    }

    /**
     * Returns null when the package is not installed.
     */
    fun getApplicationInfo(pm: PackageManager, packageName: String): ApplicationInfo? {
        try {
            return pm.getPackageInfo(packageName, 0).applicationInfo
        } catch (e: PackageManager.NameNotFoundException) {
            return null
        }
    }

    /**
     * PackageInfoCompat combines the major and minor version codes on every API level. A package
     * that is not found returns 0.
     */
    @JvmStatic
    fun getPackageVersionCode(pm: PackageManager, packageName: String): Long {
        try {
            return PackageInfoCompat.getLongVersionCode(pm.getPackageInfo(packageName, 0))
        } catch (e: PackageManager.NameNotFoundException) {
            return 0L
        }
    }

    /**
     * Checks the installed-applications list one entry at a time, stopping at the first package
     * name that matches.
     */
    fun isPackageInstalled(context: Context, packageName: String): Boolean {
        for (info in context.packageManager.getInstalledApplications(0)) {
            if (info.packageName == packageName) {
                return true
            }
        }
        return false
    }

    /**
     * Compares the activity that answers a plain HOME intent with this package. If nothing
     * resolves, the result is false. An exception during the check is logged and counted as being
     * the default.
     */
    fun isDefaultHome(context: Context): Boolean {
        val homeIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val res = context.packageManager.resolveActivity(homeIntent, 0)
        try {
            return (res?.activityInfo != null) && (context.packageName == res.activityInfo.packageName)
        } catch (e: Exception) {
            ErrorReporter.logException(e)
            return true
        }
    }

    /**
     * A result from the "android" package is the system resolver, which answers when no home app
     * has been chosen. That case is therefore not counted as another launcher being the default.
     */
    fun isOtherLauncherDefault(context: Context): Boolean {
        val homeIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val res = context.packageManager.resolveActivity(homeIntent, 0)
        return (res != null) && (res.activityInfo.packageName != "android") && (context.packageName != res.activityInfo.packageName)
    }

    /**
     * Accepts only an app-drawer style launch: ACTION_MAIN, an explicit component, LAUNCHER as the
     * only category, no data and no extras. Any extra key makes it false.
     */
    fun isLauncherIntent(intent: Intent?): Boolean {
        return intent != null && Intent.ACTION_MAIN == intent.action && intent.component != null
                && intent.categories != null && intent.categories.size == 1
                && intent.hasCategory(Intent.CATEGORY_LAUNCHER) && TextUtils.isEmpty(intent.dataString) && intent.extras.let { it == null || it.keySet().isEmpty() }
    }

    /**
     * Has no locking, so the value should only be read from one thread.
     */
    fun <T> lazyValue(initializer: () -> T): Lazy<T> = lazy(LazyThreadSafetyMode.NONE, initializer)

    private fun isMainLooper(looper: Looper) = Looper.myLooper() == looper

    /**
     * Throws when called off the main thread, and only in debuggable builds. In release builds it
     * does nothing.
     */
    fun checkMainThread() {
        if (LauncherApplication.isDebuggable && !isMainLooper(Looper.getMainLooper())) {
            throw IllegalStateException("Check failed.")
        }
    }

    // throws when called on the main thread
    fun assertMainThread() {
        if (LauncherApplication.isDebuggable && isMainLooper(Looper.getMainLooper())) {
            throw IllegalStateException("Check failed.")
        }
    }

    // Runs [block] up to [times] times, doubling the pause between attempts up to [maxDelay]
    suspend fun <T> retryExponentialBackoff(
        times: Int = Int.MAX_VALUE,
        initialDelay: Long = 500L,
        maxDelay: Long = 64000L,
        shouldRetry: (Exception) -> Boolean,
        block: suspend (Int) -> T
    ): T? {
        // The return inside repeat leaves the whole function, because repeat is inline. The delays
        // run 500, 1000, 2000, 4000, 8000, 16000, 32000 and 64000 ms, then stay at 64000 ms.
        var currentDelay = initialDelay
        repeat(times - 1) { attempt ->
            try {
                return block(attempt)
            } catch (e: Exception) {
                if (!shouldRetry(e)) {
                    return null
                }
            }
            delay(currentDelay)
            currentDelay = (currentDelay * 2.0).toLong().coerceAtMost(maxDelay)
        }
        // On the last attempt, shouldRetry is still called so it can record the error, but its
        // answer is ignored and null is returned.
        return try {
            block(times - 1)
        } catch (e: Exception) {
            shouldRetry(e)
            null
        }
    }

    // Retries [block] on BRException with a doubling pause; a failing last attempt is ignored
    suspend fun <T> retryBillingOperation(
        times: Int = Int.MAX_VALUE,
        initialDelay: Long = 500L,
        maxDelay: Long = 64000L,
        block: suspend (Int) -> T
    ) {
        // Only BRException is retried. Any other exception ends the loop and reaches the caller.
        // The doubling follows the same steps as retryExponentialBackoff.
        var currentDelay = initialDelay
        repeat(times - 1) { attempt ->
            try {
                block(attempt)
                return
            } catch (e: BRException) {
            }
            delay(currentDelay)
            currentDelay = (currentDelay * 2.0).toLong().coerceAtMost(maxDelay)
        }
        try {
            block(times - 1)
        } catch (e: BRException) {
        }
    }

    /**
     * Gives a 5 ms tick. Before Oreo it uses the older overload that takes only a duration.
     */
    fun vibrate(context: Context) {
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
        if (vibrator != null && vibrator.hasVibrator()) {
            if (isOreoOrLater) {
                vibrator.vibrate(VibrationEffect.createOneShot(5, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                vibrator.vibrate(5)
            }
        }
    }

    /**
     * Q and later play the predefined click. Oreo uses a waveform with timings 0 off, 10 on, 20
     * off and 30 on, and the -1 means it does not repeat. Older versions vibrate for 30 ms.
     */
    fun vibratePattern(context: Context) {
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (!vibrator.hasVibrator()) {
            return
        }
        if (isQOrLater) {
            vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK))
        } else if (isOreoOrLater) {
            vibrator.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 10, 20, 30), -1))
        } else {
            vibrator.vibrate(30)
        }
    }

    /**
     * Turning the listener component off and on again makes the system drop its binding and bind
     * it again. On Nougat and later, requestRebind also asks for the rebind directly. Failures are
     * only logged.
     */
    fun reEnableNotificationListener(context: Context) {
        try {
            val pm = context.packageManager
            val component = NotificationListener.getComponentName(context)
            pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
            pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
            if (isNougatOrLater) {
                NotificationListenerService.requestRebind(component)
            }
        } catch (e: Exception) {
            ErrorReporter.logException(e)
        }
    }

    /**
     * Calls the hidden StatusBarManager method through reflection on the "statusbar" service. Any
     * failure is only printed.
     */
    @SuppressLint("PrivateApi", "WrongConstant")
    fun expandNotificationPanel(context: Context) {
        try {
            Class.forName("android.app.StatusBarManager").getMethod("expandNotificationsPanel").invoke(context.getSystemService("statusbar"))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns "" when the property is unset or empty, and null only when the reflection itself
     * fails. isEmui relies on this difference.
     */
    private fun getSystemProperty(key: String): String? {
        // read android.os.SystemProperties.get(key) via reflection
        return try {
            val clazz = Class.forName("android.os.SystemProperties")
            val getMethod = clazz.getDeclaredMethod("get", String::class.java)
            val result = getMethod.invoke(null, key) as String?
            if (result.isNullOrEmpty()) "" else result
        } catch (e: Exception) {
            ErrorReporter.logException(e)
            null
        }
    }

    /**
     * The safe cast gives null when the extra is missing or is not a PinItemRequest.
     */
    fun getPinItemRequest(intent: Intent) = intent.getParcelableExtra<Parcelable>(LauncherApps.EXTRA_PIN_ITEM_REQUEST) as? LauncherApps.PinItemRequest

    /**
     * Reads the RemoteViews stored under "appWidgetPreview" in the request extras, or null if
     * there are no extras or the value is another type.
     */
    fun getPreviewViews(pinItemRequest: LauncherApps.PinItemRequest): RemoteViews? {
        val extras = pinItemRequest.extras
        return if (extras != null) extras["appWidgetPreview"] as? RemoteViews else null
    }

    /**
     * Inflates the views, measures them at the exact widget size from layoutInfo, and lays them
     * out. Any failure in these steps returns null.
     */
    fun renderWidgetPreview(appComponent: AppComponent, context: Activity, remoteViews: RemoteViews, appWidgetProviderInfo: AppWidgetProviderInfo, previewMaxWidth: Int): Bitmap? {
        val widgetSize = appComponent.layoutInfo.getWidgetSize(appWidgetProviderInfo)
        val widgetWidth = widgetSize.x
        val widgetHeight = widgetSize.y

        val v: View
        val measuredWidth: Int
        var measuredHeight: Int

        try {
            // Take the provider info and inflate the remote views
            v = remoteViews.apply(context, FrameLayout(context))

            v.measure(View.MeasureSpec.makeMeasureSpec(widgetWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(widgetHeight, View.MeasureSpec.EXACTLY))
            measuredWidth = v.measuredWidth
            measuredHeight = v.measuredHeight
            v.layout(0, 0, measuredWidth, measuredHeight)
        } catch (e: Exception) {
            return null
        }
        var scale = 1.0f // Scale to apply before rendering on canvas
        val width: Int
        // A limit below 1, or not smaller than the measured width, keeps full size. For example, a
        // 400x200 view with a limit of 300 gives scale 0.75 and a 300x150 bitmap. A limit of 400
        // fails the check against 399 and keeps 400x200.
        if (previewMaxWidth < 1 || previewMaxWidth > measuredWidth - 1) {
            width = measuredWidth
        } else {
            width = previewMaxWidth
            scale = previewMaxWidth / measuredWidth.toFloat()
            measuredHeight = (measuredHeight * scale).toInt()
        }
        val bitmap = Bitmap.createBitmap(width, measuredHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.scale(scale, scale)
        v.draw(canvas)
        // Detaches the bitmap from the canvas before it is returned.
        canvas.setBitmap(null)
        return bitmap
    }

    /**
     * If primary storage is removable, its state decides the result. Otherwise the first removable
     * directory among the app's external file directories is checked, and if there is none the
     * result is false. Exceptions are logged and also give false.
     */
    fun isExternalStorageMounted(context: Context) = try {
        if (Environment.isExternalStorageRemovable()) {
            Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
        } else {
            val dirs = context.getExternalFilesDirs(null)
            val external: File? = dirs?.firstOrNull { it != null && Environment.isExternalStorageRemovable(it) }
            if (external != null) Environment.MEDIA_MOUNTED == Environment.getExternalStorageState(external) else false
        }
    } catch (e: Exception) {
        ErrorReporter.logException(e)
        false
    }

    /**
     * Turns -1 into an EntityException. Every other value is returned unchanged, which allows the
     * check to be used inline.
     */
    fun checkSerialNumber(serialNumber: Long): Long {
        if (serialNumber == -1L) {
            throw EntityException("serial number invalid")
        }
        return serialNumber
    }

    /**
     * On Marshmallow and later it sends with the fill-in intent and options built from the view.
     * Older versions use a plain send without the fill-in intent. A null or cancelled intent gives
     * false.
     */
    fun sendPendingIntent(context: Context, pendingIntent: PendingIntent?, fillInIntent: Intent?, view: View): Boolean {
        if (pendingIntent == null) {
            return false
        }
        if (isMarshmallowOrLater) {
            try {
                pendingIntent.send(context, 0, fillInIntent, null, null, null, LaunchOptions.makeViewOptionsBundle(view))
            } catch (e: PendingIntent.CanceledException) {
                return false
            }
        } else {
            try {
                pendingIntent.send()
            } catch (e: PendingIntent.CanceledException) {
                return false
            }
        }
        return true
    }

    /**
     * Behaves the same as sendPendingIntent, with the view given before the pending intent and a
     * default null fill-in intent.
     */
    fun trySendPendingIntent(context: Context, view: View, pendingIntent: PendingIntent?, fillInIntent: Intent? = null): Boolean {
        if (pendingIntent == null) {
            return false
        }
        return try {
            if (isMarshmallowOrLater) {
                pendingIntent.send(context, 0, fillInIntent, null, null, null, LaunchOptions.makeViewOptionsBundle(view))
            } else {
                pendingIntent.send()
            }
            true
        } catch (e: PendingIntent.CanceledException) {
            false
        }
    }

    // true when the extra is absent or of the expected type
    fun isParcelableExtraValid(intent: Intent, key: String, expectedClass: Class<*>): Boolean {
        val extra = intent.getParcelableExtra<Parcelable>(key)
        return extra == null || expectedClass.isInstance(extra)
    }

    // removes every element of toRemove found in the sorted list
    fun <T> removeAllSorted(list: MutableList<T>, toRemove: List<T>, comparator: Comparator<in T>) {
        for (element in toRemove) {
            val index = Collections.binarySearch(list, element, comparator)
            if (index >= 0) {
                list.removeAt(index)
            }
        }
    }

    // turns a binary search result into the matching or insertion index
    @JvmStatic
    fun toInsertionIndex(searchResult: Int): Int {
        // A search result of -3 means insertion at 2, while a match at 4 stays 4.
        return if (searchResult < 0) -(searchResult + 1) else searchResult
    }

    /**
     * The manufacturer name is matched without regard to case, anywhere in the string.
     */
    private fun isHuawei() = Build.MANUFACTURER.contains("huawei", true)

    private val isMarshmallowOrLater get() = DeviceConfig.isMarshmallowOrNewer
    private val isNougatOrLater get() = DeviceConfig.isNougatOrNewer
    private val isOreoOrLater get() = DeviceConfig.isOreoOrNewer
    private val isQOrLater get() = DeviceConfig.isAndroidQ
}
