/*
 * Drives the call as Dart would. Each test sends method calls over the activity's own binary
 * messenger, collects what the event channel emits, and inspects the publisher and subscriber
 * containers of a view made from the registered factory. The main looper is idled after every
 * call, so posted work, events included, has run before any assertion. Other participants are real
 * sessions joining the same session id, which lets a test see the app's published stream from
 * outside.
 */
package app.video

import android.media.AudioManager
import android.os.Looper
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import com.opentok.android.OpentokError
import com.opentok.android.Publisher
import com.opentok.android.Session
import com.opentok.android.Stream
import com.vFairs.mobileAppV2.MainActivity
import com.vFairs.mobileAppV2.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The call as the Flutter side drives it: MainActivity's method and event channels and its platform view. */
@RunWith(RobolectricTestRunner::class)
class VideoCallTest {
    /**
     * setup takes the activity through creation, which configures the Flutter engine, so the
     * channels and the view factory are registered before the fields below use them.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = activity.flutterEngine.dartExecutor.binaryMessenger
    private val events = mutableListOf<Any?>()
    /**
     * The view is created with id 0 and no arguments; the cast fails if the factory hands back
     * another view class.
     */
    private val view = activity.flutterEngine.platformViewsController.registry
        .createView(MainActivity.VIEW_TYPE, activity, 0, null) as VideoPlatformView
    private val pub = view.getPublisherContainer()
    private val sub = view.getSubscriberContainer()
    private val audio = activity.getSystemService(AudioManager::class.java)

    init {
        // Collects each event payload in arrival order, so tests can assert either the exact
        // sequence or just the last event.
        dart.listen(MainActivity.EVENT_CHANNEL) { events += it }
        // The view is one per process: drop what an earlier test's call left in it.
        pub.removeAllViews()
        sub.removeAllViews()
    }

    /**
     * Runs every task already posted to the main looper, which is how sendEvent's posts reach the
     * listener before an assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun call(method: String, vararg args: Pair<String, Any>) {
        // Arguments go as a map, which is empty when no pairs are given, as with cycleCamera and
        // endCall.
        dart.invokeMethod(MainActivity.METHOD_CHANNEL, method, args.toMap())
        idle()
    }

    private fun start(sessionId: String, token: String = "token") =
        call("startSession", "apiKey" to "key", "sessionId" to sessionId, "token" to token)

    /** Another participant joining [sessionId] and publishing; the app's streams it sees go to [seen]. */
    private fun participant(sessionId: String, seen: MutableList<Stream> = mutableListOf()) =
        Session.Builder(activity, "key", sessionId).build().apply {
            setSessionListener(object : Session.SessionListener {
                // Publishing on connect gives the app a remote stream, and that stream is what
                // produces otherUserJoined and a subscriber view.
                override fun onConnected(session: Session) = session.publish(Publisher.Builder(activity).build())
                override fun onDisconnected(session: Session) {}
                override fun onError(session: Session, opentokError: OpentokError) {}
                override fun onStreamReceived(session: Session, stream: Stream) { seen += stream }
                override fun onStreamDropped(session: Session, stream: Stream) { seen -= stream }
            })
            connect("token")
            // Idling after connect lets the connection and publish callbacks run before the test
            // goes on.
            idle()
        }

    @Test
    fun startSessionLogsInAndShowsThePublisher() {
        start("s1")
        assertEquals(listOf("wait", "loggedIn", "publisherReady"), events)
        assertEquals(1, pub.childCount)
    }

    @Test
    fun badCredentialsGiveError() {
        // An empty token stops the flow right after wait, and no publisher view is added.
        start("s1b", token = "")
        assertEquals(listOf("wait", "error"), events)
        assertEquals(0, pub.childCount)
    }

    @Test
    fun registryGivesTheViewHoldingBothContainers() {
        val layout = view.getView()
        assertTrue(layout is VideoCallLayout)
        assertSame(sub, layout.findViewById<FrameLayout>(R.id.subscriberContainer))
        assertSame(pub, layout.findViewById<FrameLayout>(R.id.publisherContainer))
        // Flutter shows each view in a parent of its own; a view made again, before the old one is
        // taken down, must still go into a new parent.
        FrameLayout(activity).addView(layout)
        // Id 1 asks for a second view while the first layout still has a parent.
        val again = activity.flutterEngine.platformViewsController.registry.createView(MainActivity.VIEW_TYPE, activity, 1, null)
        FrameLayout(activity).addView(again.getView())
        assertSame(pub, (again as VideoPlatformView).getPublisherContainer())
    }

    @Test
    fun secondParticipantJoinsAndLeaves() {
        start("s3")
        val other = participant("s3")
        assertEquals("otherUserJoined", events.last())
        assertEquals(1, sub.childCount)
        // Even with a subscriber shown, the publisher's view fills its container in both
        // directions.
        pub.getChildAt(0).layoutParams.run { assertTrue(width == MATCH_PARENT && height == MATCH_PARENT) }
        other.disconnect()
        idle()
        assertEquals("streamLost", events.last())
        assertEquals(0, sub.childCount)
    }

    @Test
    fun controlsReachThePublisher() {
        start("s4")
        val seen = mutableListOf<Stream>()
        participant("s4", seen)
        call("setMicrophoneEnabled", "enabled" to false)
        call("setCameraEnabled", "enabled" to false)
        call("cycleCamera")
        // The other participant sees the app's stream without audio or video, and with the camera
        // index moved to 1.
        seen.single().run { assertTrue(!hasAudio && !hasVideo && cameraIndex == 1) }
        call("initializeCall", "enableAudio" to true, "enableVideo" to true, "enableSpeaker" to false)
        // initializeCall turns audio and video back on for the same published stream.
        seen.single().run { assertTrue(hasAudio && hasVideo) }
    }

    @Test
    fun routingSetsCommunicationModeAndSpeaker() {
        // Audio routing needs no session: a video call switches to communication mode, turns the
        // speaker on and asks for audio focus.
        call("configureAudioSession", "isVideoCall" to true)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        assertTrue(audio.isSpeakerphoneOn)
        assertNotNull(shadowOf(audio).lastAudioFocusRequest)
        call("setSpeakerOn", "speaker" to false)
        assertFalse(audio.isSpeakerphoneOn)
    }

    @Test
    fun endCallClearsViewsAudioAndSession() {
        start("s6")
        val seen = mutableListOf<Stream>()
        participant("s6", seen)
        call("configureAudioSession", "isVideoCall" to true)
        call("endCall")
        // A sum of zero means both containers were emptied.
        assertEquals(0, pub.childCount + sub.childCount)
        // The participant's list is empty again, so the app's stream has left the session.
        assertTrue(seen.isEmpty())
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        assertNotNull(shadowOf(audio).lastAbandonedAudioFocusRequest)
        assertTrue("loggedOut" in events)
    }

    @Test
    fun onlyTheFirstRemoteStreamIsWatched() {
        start("s7")
        participant("s7")
        val third = participant("s7")
        // Two others publish, but only the first stream is watched, so only one join event is
        // sent.
        assertEquals(1, events.count { it == "otherUserJoined" })
        third.disconnect()
        idle()
        // The unwatched stream leaving sends no streamLost and keeps the first subscriber view.
        assertFalse("streamLost" in events)
        assertEquals(1, sub.childCount)
    }

    @Test
    fun delayedRoutingReadsTheLatestSpeakerChoice() {
        call("setSpeakerOn", "speaker" to true)
        // idleFor advances the fake clock, so only posts due within 100 ms have run before the
        // second call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        call("setSpeakerOn", "speaker" to false)
        // At 450 ms the first call's last post runs after the second's at 250 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        // The first call's late post must apply the latest choice, which is off, not the
        // speaker-on value it was posted with.
        assertFalse(audio.isSpeakerphoneOn)
    }

    @Test
    fun endCallWithoutSessionStillSendsLoggedOut() {
        call("endCall")
        // No session was started, yet endCall sends loggedOut and nothing else.
        assertEquals(listOf("loggedOut"), events)
    }
}
