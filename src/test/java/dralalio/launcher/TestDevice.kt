package dralalio.launcher

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.IncrementalStatesInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherActivityInfoInternal
import android.content.pm.LauncherApps
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.Process
import android.os.UserHandle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.common.collect.Multimap
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.ui.HomeActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLauncherApps
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.time.Duration

/** The test host: a device with apps installed on it, on which the launcher is started. */
object TestDevice {
    val context: Application get() = RuntimeEnvironment.getApplication()

    /** The component graph the application builds, as HomeActivity gets it. */
    val launcher: LauncherActivity get() = LauncherApplication.getLauncher(context)

    /** Forgets the component of an earlier test, as a new process would. */
    fun reset() {
        // Static fields outlive a single test, so the earlier graph is disposed while it is still
        // reachable, and all three statics are then cleared so the next getLauncher builds anew.
        ReflectionHelpers.getStaticField<LauncherActivity?>(LauncherApplication::class.java, "launcher")?.dispose()
        ReflectionHelpers.setStaticField(LauncherApplication::class.java, "launcher", null)
        ReflectionHelpers.setStaticField(LauncherApplication::class.java, "dbFactory", null)
        ReflectionHelpers.setStaticField(LauncherApplication::class.java, "initialized", false)
    }

    /** Resolves HOME through the manifest and runs the activity it names up to resumed. */
    fun startHome(): ActivityController<out HomeActivity> {
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // The !! fails at once when the manifest declares no HOME activity.
        val name = context.packageManager.resolveActivity(home, 0)!!.activityInfo.name
        val controller = Robolectric.buildActivity(Class.forName(name).asSubclass(HomeActivity::class.java), home).setup()
        settle()
        // the first check of the installed apps runs in the background: wait until the store holds them
        val apps = context.getSystemService(LauncherApps::class.java).getActivityList(null, Process.myUserHandle()).size
        // The result is ignored: after a timeout the controller is returned anyway, and the test's
        // own checks then fail.
        waitUntil { launcher.saveManager.getVisibleSlots().size >= apps }
        return controller
    }

    /**
     * Lets the launcher finish what it started: main-thread work and the database and package work
     * it runs on background threads, which post their results back.
     */
    fun settle() {
        // Each of the 20 rounds runs 100 ms of looper clock and sleeps 20 ms, giving 2 s of clock
        // and at least 0.4 s of real time for background threads to post back.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /**
     * Settles until [condition] holds, for at most [seconds] of real time: background work is slow
     * on a loaded machine.
     */
    fun waitUntil(seconds: Int = 20, condition: () -> Boolean): Boolean {
        // The deadline is in real time. Each round moves the looper 100 ms and sleeps at least 50
        // ms, so the looper clock can run up to twice as fast as the deadline.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!condition()) {
            // A timeout returns false and never throws; callers either assert the result or ignore
            // it.
            if (System.currentTimeMillis() > end) return false
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
        return true
    }

    /** What the host does when an app is installed: its package, and its launcher entry. */
    fun installApp(label: String, pkg: String = "com.example." + label.lowercase()): ComponentName {
        val app = ApplicationInfo().apply {
            packageName = pkg
            nonLocalizedLabel = label
            enabled = true
        }
        val activity = ActivityInfo().apply {
            packageName = pkg
            name = "$pkg.MainActivity"
            applicationInfo = app
            nonLocalizedLabel = label
            exported = true
            enabled = true
        }
        val pm = shadowOf(context.packageManager)
        // Both the package manager and LauncherApps are filled in. HOME resolution and intent
        // queries read the first, and the launcher's app list reads the second.
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = app
        })
        pm.addOrUpdateActivity(activity)
        val component = ComponentName(pkg, activity.name)
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val user = Process.myUserHandle()
        // LauncherActivityInfo has no public constructor, so it is built by reflection from its
        // internal form, with a loading progress of 1.
        val info = ReflectionHelpers.callConstructor(LauncherActivityInfo::class.java,
            ClassParameter.from(Context::class.java, context),
            ClassParameter.from(LauncherActivityInfoInternal::class.java,
                LauncherActivityInfoInternal(activity, IncrementalStatesInfo(false, 1f, 0L), user)))
        shadowOf(context.getSystemService(LauncherApps::class.java)).addActivity(user, info)
        return component
    }

    /** What the host does when an app is removed: its launcher entry and its package go. */
    fun uninstallApp(pkg: String) {
        // Edits the shadow's static activity list in place. The collection Multimap.get returns is
        // a view, so removeIf changes the map itself.
        ReflectionHelpers.getStaticField<Multimap<UserHandle, LauncherActivityInfo>>(ShadowLauncherApps::class.java, "activityList")
            .get(Process.myUserHandle()).removeIf { it.componentName.packageName == pkg }
        shadowOf(context.packageManager).removePackage(pkg)
    }

    /** The row of a list under [root] that shows [text], or null when no list shows it. */
    fun rowWith(root: View, text: CharSequence): View? {
        // True when the view is visible and is a TextView with exactly this text, or holds such a
        // view at any depth.
        fun shows(v: View): Boolean = v.visibility == View.VISIBLE &&
            (v is TextView && v.text.toString() == text.toString() || v is ViewGroup && (0 until v.childCount).any { shows(v.getChildAt(it)) })
        // Only direct children of a RecyclerView count as rows. When none of them matches, the
        // children are still searched, so a list nested inside a row is found too.
        if (root is RecyclerView) (0 until root.childCount).map(root::getChildAt).firstOrNull(::shows)?.let { return it }
        if (root is ViewGroup) for (i in 0 until root.childCount) rowWith(root.getChildAt(i), text)?.let { return it }
        return null
    }
}
