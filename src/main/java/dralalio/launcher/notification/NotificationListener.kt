package dralalio.launcher.notification

import android.content.ComponentName
import android.content.Context
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.os.Handler
import android.os.Looper
import android.service.notification.NotificationListenerService
import android.service.notification.NotificationListenerService.Ranking
import android.service.notification.NotificationListenerService.RankingMap
import android.service.notification.StatusBarNotification

/**
 * The service the system binds once the user has given the launcher notification access. It
 * forwards the posted and removed notifications, ranking updates and the active media sessions to
 * the one GlanceListener bound while the home screen is shown. All callbacks arrive on the main
 * thread.
 */
class NotificationListener : NotificationListenerService() {

    /**
     * Receives the notification events while it is bound with bindListener.
     */
    interface GlanceListener {
        fun onSyncRequested()
        fun onListenerUnavailable()
        fun onNotificationChanged(sbn: StatusBarNotification, posted: Boolean, rankingMap: RankingMap?)
        fun onRankingUpdate(rankingMap: RankingMap)
        fun onActiveSessionsChanged(controllers: List<MediaController>)
    }

    private var sessionManager: MediaSessionManager? = null

    /**
     * Kept so that a GlanceListener bound later is handed the current sessions at once.
     */
    private var activeSessions: List<MediaController> = emptyList()

    /**
     * The system may pass null; it is stored as an empty list, so readers never see null.
     */
    private val sessionsListener = MediaSessionManager.OnActiveSessionsChangedListener { controllers ->
        activeSessions = controllers ?: emptyList()
        glanceListener?.onActiveSessionsChanged(activeSessions)
    }

    override fun onListenerConnected() {
        super.onListenerConnected()
        // Set before the media setup, so isAccessGranted and instance() hold even when reading the
        // sessions fails.
        instance = this
        // Reading the active sessions is allowed to the holder of an enabled listener component.
        val manager = getSystemService(MediaSessionManager::class.java)!!
        // A SecurityException here leaves sessionManager null, so disconnect has nothing to
        // unregister and the sessions stay empty.
        try {
            val component = getComponentName(this)
            manager.addOnActiveSessionsChangedListener(sessionsListener, component, Handler(Looper.getMainLooper()))
            sessionManager = manager
            activeSessions = manager.getActiveSessions(component)
        } catch (e: SecurityException) {
            activeSessions = emptyList()
        }
        // A listener bound before the connection received empty sessions and a sync that had
        // nothing to read, so it is told again now.
        glanceListener?.let {
            it.onActiveSessionsChanged(activeSessions)
            it.onSyncRequested()
        }
    }

    override fun onListenerDisconnected() {
        disconnect()
        super.onListenerDisconnected()
    }

    override fun onDestroy() {
        disconnect()
        super.onDestroy()
    }

    private fun disconnect() {
        // Called from both onListenerDisconnected and onDestroy. The instance check makes the
        // second call do nothing and keeps an older service from clearing a newer one.
        if (instance !== this) return
        instance = null
        sessionManager?.removeOnActiveSessionsChangedListener(sessionsListener)
        sessionManager = null
        activeSessions = emptyList()
        // The emptied session list goes out before onListenerUnavailable, so the listener drops
        // its media state first.
        glanceListener?.let {
            it.onActiveSessionsChanged(activeSessions)
            it.onListenerUnavailable()
        }
    }

    override fun onNotificationPosted(sbn: StatusBarNotification, rankingMap: RankingMap) {
        glanceListener?.onNotificationChanged(sbn, true, rankingMap)
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification, rankingMap: RankingMap) {
        glanceListener?.onNotificationChanged(sbn, false, rankingMap)
    }

    override fun onNotificationRankingUpdate(rankingMap: RankingMap) {
        glanceListener?.onRankingUpdate(rankingMap)
    }

    /**
     * Fills out with the current ranking of sbn; false when the service has none for it.
     */
    fun getRanking(sbn: StatusBarNotification, out: Ranking): Boolean {
        return try {
            // Once access is withdrawn, reading the ranking can throw a SecurityException. That, a
            // null currentRanking and a missing entry all give false.
            currentRanking?.getRanking(sbn.key, out) ?: false
        } catch (e: SecurityException) {
            false
        }
    }

    companion object {

        private var instance: NotificationListener? = null

        private var glanceListener: GlanceListener? = null

        /**
         * The connected service, or null while the system has not bound it.
         */
        fun instance(): NotificationListener? = instance

        /**
         * True while the service is connected, which can only be when access is granted.
         */
        fun isAccessGranted(): Boolean = instance != null

        fun getComponentName(context: Context): ComponentName {
            return ComponentName(context, NotificationListener::class.java)
        }

        fun getRanking(sbn: StatusBarNotification, rankingMap: RankingMap?, out: Ranking): Boolean {
            // For callbacks that carry their own RankingMap; a null map gives false.
            return rankingMap?.getRanking(sbn.key, out) ?: false
        }

        /**
         * Events that arrive while nothing is bound are dropped, so binding hands over the current
         * media sessions and asks for a full sync.
         */
        fun bindListener(listener: GlanceListener) {
            // Replaces any earlier listener; only one receives events.
            glanceListener = listener
            // With no service connected, the sessions are empty and the sync request is still
            // sent.
            listener.onActiveSessionsChanged(instance?.activeSessions ?: emptyList())
            listener.onSyncRequested()
        }

        fun clearListener() {
            // From here on, events from the service are dropped until the next bindListener.
            glanceListener = null
        }
    }
}
