/*
 * Drives the launcher's NotificationListener as the system would, then checks what the home screen
 * shows and what it does. start installs an app, starts home and connects the listener. post adds
 * the notification to the shadow's active list before it calls onNotificationPosted with a
 * ranking, so the notification is seen both in the callback and among active notifications.
 * showChat builds a message with an open intent, auto-cancel, a reply action and optional smart
 * replies, and finds its row in the all-apps list. setUp clears any listener left over from an
 * earlier test, and tearDown disconnects the one connected here.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Intent
import android.media.session.ISessionCallback
import android.media.session.ISessionController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.service.notification.NotificationListenerService.Ranking
import android.service.notification.NotificationListenerService.RankingMap
import android.service.notification.StatusBarNotification
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import dralalio.launcher.R
import dralalio.launcher.TestDevice
import dralalio.launcher.util.NotificationKey
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NotificationTest {

    /**
     * One hour in milliseconds, used by the relative time test.
     */
    private companion object { const val HOUR = 3_600_000L }

    private val context get() = TestDevice.context
    private lateinit var service: NotificationListener
    private lateinit var list: RecyclerView

    @Before fun setUp() {
        TestDevice.reset()
        // Clears listener state held outside the test instance, so that a connection from an
        // earlier test is not seen here.
        NotificationListener.clearListener()
    }

    @After fun tearDown() {
        // Disconnects only if a test connected a listener; the relative time test never does, and
        // the access test does so only at its end.
        if (::service.isInitialized) service.onListenerDisconnected()
    }

    /** Home started with the app installed, and the system connecting the listener. */
    private fun start(app: String) {
        TestDevice.installApp(app)
        list = TestDevice.startHome().get().findViewById(R.id.recycler_view)
        // setupService creates the service; onListenerConnected is then called by hand, as the
        // system would call it after binding.
        service = Robolectric.setupService(NotificationListener::class.java)
        service.onListenerConnected()
    }

    /** The system's ranking of [sbn]: badge allowed, default importance. */
    private fun ranking(sbn: StatusBarNotification, replies: List<CharSequence> = emptyList()) = RankingMap(arrayOf(Ranking().apply {
        // populate takes a long positional list; only the key, the importance, two flags set to
        // true and the replies list (the smart-reply slot the chip test reads) carry values, and
        // the rest are 0, false or null.
        populate(sbn.key, 0, true, 0, 0, NotificationManager.IMPORTANCE_DEFAULT, null, null, null, null, null, true, 0, false,
            0L, false, null, ArrayList(replies), false, false, false, null, 0, false, 0, false)
    }))

    /**
     * Builds a posted notification for pkg with the given id, a null tag, uid 10001, the current
     * user and the current time; a small icon is always set before the caller's build block runs.
     */
    private fun sbn(pkg: String, id: Int, build: Notification.Builder.() -> Unit) = StatusBarNotification(pkg, pkg, id, null, 10001, 0,
        Notification.Builder(context, "c").setSmallIcon(android.R.drawable.ic_dialog_info).apply(build).build(),
        Process.myUserHandle(), null, System.currentTimeMillis())

    private fun post(sbn: StatusBarNotification, ranking: RankingMap = ranking(sbn)) {
        // The active list is filled first, so that activeNotifications reflects the post; tests
        // later check that it drops to 0 after a tap, a swipe or a cancel.
        shadowOf(service).addActiveNotification(sbn)
        service.onNotificationPosted(sbn, ranking)
        TestDevice.settle()
    }

    /**
     * Polls find until it returns non-null. The test fails if waitUntil gives up; otherwise the
     * last value found is returned.
     */
    private fun <T : Any> await(find: () -> T?): T {
        var found: T? = null
        assertTrue(TestDevice.waitUntil { found = find(); found != null })
        return found!!
    }

    /**
     * Flattens a view tree depth first, root first, so searches can reach views nested inside the
     * list's rows.
     */
    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Dots are looked up by the notification's key; for a group summary they list its children, as
     * the group test shows.
     */
    private fun dots(sbn: StatusBarNotification) = TestDevice.launcher.notificationManager.getVisibleDots(NotificationKey(sbn))

    /** Chat's message in the all-apps list, with the row that shows it. */
    private fun showChat(replies: List<CharSequence> = emptyList()): Pair<View, StatusBarNotification> {
        start("Chat")
        TestDevice.launcher.lifecycleHelper.onSwipeUp()
        TestDevice.settle()
        // The open intent is immutable, and the reply intent is mutable so that the remote input's
        // results can be filled into it when it is sent.
        val open = PendingIntent.getActivity(context, 1, Intent(Intent.ACTION_VIEW, Uri.parse("chat://7")), PendingIntent.FLAG_IMMUTABLE)
        val reply = PendingIntent.getBroadcast(context, 2, Intent("chat.REPLY"), PendingIntent.FLAG_MUTABLE)
        val input = RemoteInput.Builder("text").setChoices(arrayOf("Yes", "No")).build()
        val sbn = sbn("com.example.chat", 7) {
            // The time is set 5 minutes and 10 seconds back, so the row's relative time reads
            // "5m", counting whole minutes only.
            setContentTitle("Ann").setContentText("Lunch today?").setContentIntent(open).setAutoCancel(true)
                .setShowWhen(true).setWhen(System.currentTimeMillis() - 5 * 60_000 - 10_000)
                .addAction(Notification.Action.Builder(null, "Reply", reply).addRemoteInput(input).build())
        }
        // The replies go in through the ranking, as the platform's smart replies.
        post(sbn, ranking(sbn, replies))
        val title = await { views(list).firstOrNull { it.id == R.id.notification_app_name && (it as TextView).text == "Ann" } }
        // Walks up from the title to the list's direct child, so that clicks and swipes reach the
        // whole row.
        return generateSequence(title) { it.parent as? View }.first { it.parent === list } to sbn
    }

    @Test fun postedNotificationShowsDotAndPreviewAndTapOpensIt() {
        val (row, sbn) = showChat()
        assertEquals(1, dots(sbn).size)
        assertEquals("Lunch today?", row.findViewById<TextView>(R.id.notification_content).text.toString())
        assertEquals("5m", row.findViewById<TextView>(R.id.notification_time).text.toString())
        row.performClick()
        assertEquals(Uri.parse("chat://7"), shadowOf(context).nextStartedActivity.data)
        // Tapping an auto-cancel notification removes it from the active list.
        assertEquals(0, service.activeNotifications.size)
    }

    @Test fun swipeDismissesTheNotification() {
        val (row, sbn) = showChat()
        val t = SystemClock.uptimeMillis()
        // The drag runs from 10 px into the row to 70% of its width plus 10 px, always 10 px down.
        val x = row.width * 0.7f
        for ((action, at) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to x, MotionEvent.ACTION_UP to x)) {
            row.dispatchTouchEvent(MotionEvent.obtain(t, t, action, at + 10f, 10f, 0))
        }
        TestDevice.settle()
        // The swipe alone empties the active list, before the system reports anything.
        assertEquals(0, service.activeNotifications.size)
        // The system then reports the removal, and the dot goes.
        service.onNotificationRemoved(sbn, ranking(sbn))
        TestDevice.settle()
        assertTrue(dots(sbn).isEmpty())
    }

    @Test fun replyFieldAndSmartReplyChipsSendTheirTextThroughTheRemoteInput() {
        val (row, _) = showChat(listOf("On my way", "Sure"))
        fun chip(text: String) = views(row).filterIsInstance<Chip>().firstOrNull { it.text == text }
        // Reads the last broadcast and gives its action plus the "text" result the remote input
        // put into it, for example "chat.REPLY See you".
        fun sent() = shadowOf(context).broadcastIntents.last().let { it.action + " " + RemoteInput.getResultsFromIntent(it).getCharSequence("text") }
        chip("Reply")!!.performClick()
        // The Reply chip opens its text field in a popup, taken here as the latest popup shown.
        val field = shadowOf(context).latestPopupWindow.contentView
        field.findViewById<EditText>(R.id.reply_text).setText("See you")
        field.findViewById<View>(R.id.reply_send).performClick()
        assertEquals("chat.REPLY See you", sent())
        // The platform's smart replies stand in place of the app's own choices.
        assertNull(chip("Yes"))
        // the chip's text can be seen on its background
        chip("On my way")!!.let { assertNotEquals(it.chipBackgroundColor!!.defaultColor, it.currentTextColor) }
        chip("On my way")!!.performClick()
        assertEquals("chat.REPLY On my way", sent())
    }

    @Test fun accessIsGrantedWhileConnectedOrListedInEitherForm() {
        val dots = TestDevice.launcher.notificationManager
        // There is no access before the setting names the listener or the listener connects.
        assertFalse(dots.hasNotificationAccess())
        val name = NotificationListener.getComponentName(context)
        for (form in listOf(name.flattenToShortString(), name.flattenToString(), null)) {
            // The listener is put after another entry, "a/.B", joined with ':', so access is found
            // only by matching one entry of the list. The passes try the short form, then the full
            // form, then null, which clears the setting.
            Settings.Secure.putString(context.contentResolver, "enabled_notification_listeners", form?.let { "a/.B:$it" })
            assertEquals(form != null, dots.hasNotificationAccess())
        }
        service = Robolectric.setupService(NotificationListener::class.java)
        service.onListenerConnected()
        // Once connected, access holds even though the last pass cleared the setting.
        assertTrue(dots.hasNotificationAccess())
    }

    @Test fun groupSummaryHasNoDotBesideItsChildrenAndGoesWithTheLastOne() {
        start("Mail")
        // Three notifications in group "g"; id 1, which is mail[0], is the summary.
        val mail = (1..3).map { id -> sbn("com.example.mail", id) { setContentTitle("m$id").setGroup("g").setGroupSummary(id == 1) } }
        // An unranked post is left out until the system ranks it.
        service.onNotificationPosted(mail[1], RankingMap(arrayOf<Ranking>()))
        assertTrue(dots(mail[1]).isEmpty())
        // Posts all three, including the unranked one again, this time with a ranking.
        mail.forEach { post(it) }
        // The children's ids are read from the third '|' field of their keys, giving 2 and 3.
        assertEquals(listOf(2, 3), dots(mail[0]).map { it.item.key.split('|')[2].toInt() })
        service.cancelNotification(mail[2].key)
        service.onNotificationRemoved(mail[2], ranking(mail[2]))
        TestDevice.settle()
        // With only id 2 left, the summary's single dot cancels it; the call returns true and
        // leaves no active notifications, the summary included.
        assertTrue(dots(mail[0]).single().item.cancelNotification(false))
        assertEquals(0, service.activeNotifications.size)
    }

    @Test fun relativeTimeCountsWholeUnitsPastAndFutureUntilTheNextOne() {
        val now = System.currentTimeMillis()
        // ago is how far back the time lies; a negative value means a time in the future.
        fun text(ago: Long) = RelativeTimeFormatter(context, now - ago).relativeText
        // 20 s reads "now", 90 s is one whole minute "1m", 2 h 1 min ahead reads "in 2h", 72 h is
        // "3d", and 400 days is "1y".
        assertEquals(listOf("now", "1m", "in 2h", "3d", "1y"),
            listOf(20_000L, 90_000L, -2 * HOUR - 60_000, 72 * HOUR, 400 * 24 * HOUR).map(::text))
        val minute = RelativeTimeFormatter(context, now - 90_000)
        minute.relativeText
        // At now + 20 s the time is 110 s back and still "1m"; at now + 40 s it is 130 s back,
        // past two minutes, so an update is due.
        assertFalse(minute.needsUpdate(now + 20_000))
        assertTrue(minute.needsUpdate(now + 40_000))
    }

    @Test fun mediaCardPlayAndPauseReachTheSession() {
        start("Music")
        val calls = ArrayList<String>()
        val session = MediaSession(context, "music")
        session.setCallback(object : MediaSession.Callback() {
            override fun onPlay() { calls += "play" }
            override fun onPause() { calls += "pause" }
        })
        val controller = session.controller
        // The controller reports the music app's package, the same package as the notification.
        shadowOf(controller).setPackageName("com.example.music")
        shadowOf(controller).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build())
        // What the system does between a controller and its session.
        val stub = ReflectionHelpers.getField<ISessionCallback>(session, "mCbStub")
        // Proxy for the controller's binder: play and pause go straight to the session's callback
        // stub with the package name, so MediaSession.Callback receives them; every other call
        // returns null.
        ReflectionHelpers.setField(controller, "mSessionBinder", Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ISessionController::class.java)) { _, m, a ->
            when (m.name) { "play" -> stub.onPlay(a[0] as String, 0, 0); "pause" -> stub.onPause(a[0] as String, 0, 0) }
            null
        })
        val song = sbn("com.example.music", 1) { setContentTitle("Song").setStyle(Notification.MediaStyle().setMediaSession(session.sessionToken)) }
        post(song)
        // The controller is registered only after the post; the await below waits for the card's
        // play button to appear.
        shadowOf(context.getSystemService(MediaSessionManager::class.java)).addController(controller)
        // The state is PLAYING, so this first tap is expected to pause.
        await { list.findViewById<View>(R.id.action_play) }.performClick()
        TestDevice.settle()
        // PAUSED is reported through the controller, so the next tap on the same button is
        // expected to play, which gives "pause" then "play".
        shadowOf(controller).executeOnPlaybackStateChanged(PlaybackState.Builder().setState(PlaybackState.STATE_PAUSED, 0, 0f).build())
        TestDevice.settle()
        list.findViewById<View>(R.id.action_play).performClick()
        TestDevice.settle()
        assertEquals(listOf("pause", "play"), calls)
        // The card goes with its notification.
        service.onNotificationRemoved(song, ranking(song))
        TestDevice.settle()
        assertNull(list.findViewById<View>(R.id.action_play))
    }
}
