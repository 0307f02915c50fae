// Stand-in for Firebase Remote Config, which no reachable registry serves. It keeps only the
// members the launcher calls. No config server exists here, so a fetch finds no new values: it
// completes successfully, and every value stays at its default.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseRemoteConfig private constructor() {

    private val info = FirebaseRemoteConfigInfo(FirebaseRemoteConfigSettings(developerModeEnabled = false))
    private var lastFetchMillis = 0L
    private var fetchedValues: Map<String, String>? = null

    fun getInfo(): FirebaseRemoteConfigInfo = info

    /**
     * Values fetched within [cacheExpirationSeconds] count as current, so no new fetch is made.
     */
    fun fetch(cacheExpirationSeconds: Long): Task<Void?> {
        val now = System.currentTimeMillis()
        if (lastFetchMillis == 0L || now - lastFetchMillis >= cacheExpirationSeconds * 1000) {
            lastFetchMillis = now
            fetchedValues = emptyMap()
        }
        // The task comes back already complete, whereas the real fetch finishes later, after a
        // network request.
        return Tasks.forResult(null)
    }

    /** Makes the fetched values active; false when nothing was fetched since the last call. */
    fun activateFetched(): Boolean {
        val fetched = fetchedValues ?: return false
        fetchedValues = null
        return fetched.isNotEmpty()
    }

    companion object {
        private val shared by lazy { FirebaseRemoteConfig() }

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = shared
    }
}

class FirebaseRemoteConfigInfo(private val configSettings: FirebaseRemoteConfigSettings) {
    fun getConfigSettings(): FirebaseRemoteConfigSettings = configSettings
}

class FirebaseRemoteConfigSettings(private val developerModeEnabled: Boolean) {
    fun isDeveloperModeEnabled(): Boolean = developerModeEnabled
}
