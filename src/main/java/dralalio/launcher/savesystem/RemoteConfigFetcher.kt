/*
 * Starts a Firebase Remote Config fetch for the activity's config and activates the fetched values
 * only once the fetch task succeeds; after a failed fetch nothing is activated.
 */
package dralalio.launcher.savesystem

import dralalio.launcher.core.LauncherActivity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

object RemoteConfigFetcher {
    fun fetch(activity: LauncherActivity) {
        val config = activity.remoteConfig
        // In developer mode the cache expiration is 0 seconds, so each call asks the server;
        // otherwise values fetched within the last 43200 seconds are reused.
        config.fetch(if (config.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            0L
        } else {
            (60*60*12).toLong() // 12 hour
        }).addOnCompleteListener(FetchCompleteListener(config))
    }

    private class FetchCompleteListener(private val config: FirebaseRemoteConfig) : OnCompleteListener<Void?> {
        override fun onComplete(task: Task<Void?>) {
            if (task.isSuccessful()) {
                config.activateFetched()
            }
        }
    }
}
