package dralalio.launcher.core

import android.content.Context
import androidx.room.Room
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import dralalio.launcher.savesystem.RemoteConfigFetcher
import dralalio.launcher.savesystem.sql.DataBase

/**
 * Builds the component graph: opens the database, loads the saved data, and hands both to the
 * component with the preferences and the remote config.
 */
class DbFactory(context: Context) {
    /**
     * The application context, so the graph built here keeps no activity alive.
     */
    private val context = context.applicationContext

    fun create(): LauncherActivity {
        // The first read happens from HomeActivity.onCreate, so the loading queries run on the main
        // thread.
        val database = Room.databaseBuilder(context, DataBase::class.java, DATABASE_NAME)
            .allowMainThreadQueries()
            .build()
        val saveData = SaveDataHolder(database)
        // The same file name Android uses for an app's default shared preferences.
        val preferences = context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
        val deps = LauncherActivity.LauncherDeps(context, preferences, FirebaseRemoteConfig.getInstance(), saveData)
        return LauncherActivity(deps).also { RemoteConfigFetcher.fetch(it) }
    }

    companion object {
        const val DATABASE_NAME = "launcher.db"
    }
}
