package dralalio.launcher.savesystem

import dralalio.launcher.core.LauncherActivity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

object RemoteConfigFetcher {
    fun fetch(activity: LauncherActivity) {
        val config = activity.appUpdater
        // Zero cache age forces a fresh fetch when the flag is set; otherwise fetched values count
        // as current for twelve hours.
        config.NmrDhKVfZWQJ5otgUdR4LED(if (config.iMuAoXIaZkC4IW3ptEiC53().NmrDhKVfZWQJ5otgUdR4LED().PduZEO4JcnhL()) {
            0L
        } else {
            (60*60*12).toLong() // 12 hour
        }).addOnCompleteListener(FetchCompleteListener(config))
    }

    private class FetchCompleteListener(private val config: FirebaseRemoteConfig) : OnCompleteListener<Void?> {
        override fun onComplete(task: Task<Void?>) {
            // Only a successful fetch is applied; a failed one leaves the active config unchanged.
            if (task.Wmf6kujeGv()) {
                config.NmrDhKVfZWQJ5otgUdR4LED()
            }
        }
    }
}
