package unnamed

import android.os.UserHandle
import dralalio.launcher.core.AppComponents

/**
 * Runs on construction, after the work profile user became available or unavailable: rereads the
 * profiles and checks the installed apps again, which updates the apps of that profile.
 */
class ManagedProfileHandler(host: AppComponents, val user: UserHandle) {

    init {
        // The profiles are reread before the app check, so the check covers the changed profile.
        host.iconDatabase.refresh()
        host.recentApps.checkAppsChanged()
    }
}
