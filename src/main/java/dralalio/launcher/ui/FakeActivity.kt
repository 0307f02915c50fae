package dralalio.launcher.ui

import android.app.Activity
import android.os.Bundle

/**
 * A second home activity, disabled in the manifest. LauncherUtil enables it for a moment so the
 * system asks which home app to use; if it is started it just closes.
 */
class FakeActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Closes before showing anything, so starting it leaves no screen behind.
        finish()
    }
}
