package dralalio.launcher.sesame

import android.app.Activity

/**
 * Closes itself immediately without showing anything.
 */
class SesameConfigActivity : Activity() {

    /**
     * Finishing in the initialiser means the activity never shows any content.
     */
    init {
        finish()
    }
}
