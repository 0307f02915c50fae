/*
 * Application entry point that turns on debug tooling for debuggable builds and keeps a
 * process-wide launcher instance. onCreate first sets the debug flag, then creates a DbFactory
 * once. getLauncher lazily turns that factory into the LauncherActivity under a lock and caches
 * the result. onTerminate disposes of and clears the cached instance.
 */
package dralalio.launcher.core

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.StrictMode
import android.os.StrictMode.ThreadPolicy
import android.os.StrictMode.VmPolicy
import dralalio.launcher.util.ErrorReporter
import timber.log.Timber

class LauncherApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        initDebugMode()
        initialize(this)
    }

    override fun onTerminate() {
        super.onTerminate()
        launcher?.dispose()
        launcher = null
    }

    private fun initDebugMode() {
        // The flag comes from the manifest's debuggable attribute, not from a build constant.
        debuggable = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        if (!debuggable)
            return
        Timber.plant(Timber.DebugTree())
        initStrictMode()
    }

    private fun initStrictMode() {
        // Reports every thread violation except disk reads and writes, through both the log and a
        // dialog.
        StrictMode.setThreadPolicy(
            ThreadPolicy.Builder()
                .detectAll()
                .permitDiskReads()
                .permitDiskWrites()
                .penaltyLog()
                .penaltyDialog()
                .build()
        )
        val policyBuilder = VmPolicy.Builder()
        // ErrorReporter adjusts the VM builder before the log penalty is added and the policy is
        // installed.
        ErrorReporter.configure(policyBuilder)
        StrictMode.setVmPolicy(policyBuilder.penaltyLog().build())
    }

    companion object {

        private var debuggable: Boolean = false
        val isDebuggable: Boolean get() = debuggable
        private var initialized: Boolean = false
        private var dbFactory: DbFactory? = null

        @Volatile
        private var launcher: LauncherActivity? = null

        fun getLauncher(context: Context): LauncherActivity {
            // Double-checked locking: the volatile read skips the lock once a launcher exists.
            launcher?.let { return it }
            synchronized(this) {
                launcher?.let { return it }
                initialize(context)
                return dbFactory!!.create().also {
                    launcher = it
                    // The factory is dropped after its single use.
                    dbFactory = null
                }
            }
        }

        @Synchronized
        fun initialize(context: Context) {
            // Runs from both onCreate and getLauncher; only the first call creates the factory.
            if (initialized)
                return
            require(dbFactory == null)
            dbFactory = DbFactory(context)
            initialized = true
        }
    }
}
