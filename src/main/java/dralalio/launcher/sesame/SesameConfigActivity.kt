package dralalio.launcher.sesame

import android.app.Activity
import android.os.Bundle

/**
 * Closes itself immediately without showing anything.
 */
class SesameConfigActivity : Activity() {

    /**
     * Finishing on creation means the activity never shows any content.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }
}
