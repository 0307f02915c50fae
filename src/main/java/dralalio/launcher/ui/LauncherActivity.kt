package dralalio.launcher.ui

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlin.coroutines.CoroutineContext

/**
 * Base of the launcher's activities: lays the content out behind the system bars, hides the status
 * bar on request, and gives a coroutine scope that ends with the activity.
 */
abstract class LauncherActivity : AppCompatActivity(), CoroutineScope {

    /**
     * A SupervisorJob, so one failing coroutine cancels neither the others nor the scope.
     */
    private val job = SupervisorJob()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    private var statusBarHidden = false
    private var topScrim: View? = null

    /** System UI flags a subclass adds to the stable layout flags. */
    open fun getExtraSystemUiFlags(): Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applySystemUiFlags()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels every coroutine of this activity, so none outlives it.
        cancel()
    }

    fun setStatusBarHidden(hidden: Boolean) {
        statusBarHidden = hidden
        applySystemUiFlags()
    }

    /**
     * The scrims darken what lies under the system bars; the top one is left out while the status
     * bar is hidden.
     */
    fun setScrimClip(top: View, bottom: View) {
        topScrim = top
        // Applied at once, so the scrim matches the current status bar state.
        applySystemUiFlags()
    }

    @Suppress("DEPRECATION")
    private fun applySystemUiFlags() {
        // LAYOUT_FULLSCREEN puts the content behind the status bar. LAYOUT_STABLE keeps the insets
        // fixed when the bar hides.
        var flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or getExtraSystemUiFlags()
        if (statusBarHidden) {
            flags = flags or View.SYSTEM_UI_FLAG_FULLSCREEN
        }
        // All flags are replaced each time, so they always follow the current state.
        window.decorView.systemUiVisibility = flags
        topScrim?.visibility = if (statusBarHidden) View.INVISIBLE else View.VISIBLE
    }
}
