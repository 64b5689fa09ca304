/*
 * Boots MainActivity under Robolectric and plays the Dart side of a call. It listens on the event
 * channel, creates the call's platform view and attaches it, then sends method-channel calls in
 * session order. A second OpenTok session joins, publishes and leaves, after which the call ends
 * and startSession is retried. After each step the main looper is drained, so posted work runs
 * before the view counts and audio routing are printed.
 */
package examples

import android.media.AudioManager
import android.os.Looper
import android.view.ViewGroup
import app.video.VideoPlatformView
import com.opentok.android.OpentokError
import com.opentok.android.Publisher
import com.opentok.android.Session
import com.opentok.android.Stream
import com.vFairs.mobileAppV2.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app and plays the Flutter (Dart) side of a call through its channels and platform view. */
@RunWith(RobolectricTestRunner::class)
class VideoCallExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val engine = activity.flutterEngine
        val dart = engine.dartExecutor.binaryMessenger
        val audio = activity.getSystemService(AudioManager::class.java)
        // Listening starts before any invoke, so events sent while the first calls run are printed
        // too.
        dart.listen(MainActivity.EVENT_CHANNEL) { println("    event: $it") }
        // Uses view id 0 and no creation arguments; the cast requires the registered factory to
        // produce a VideoPlatformView.
        val call = engine.platformViewsController.registry.createView(MainActivity.VIEW_TYPE, activity, 0, null)
            as VideoPlatformView
        activity.findViewById<ViewGroup>(android.R.id.content).addView(call.getView())
        println("platform view '${MainActivity.VIEW_TYPE}' shown: ${call.getView().javaClass.simpleName}")

        // Runs the tasks queued on Robolectric's main looper, which otherwise stay waiting.
        fun idle() = shadowOf(Looper.getMainLooper()).idle()
        fun views() = println("    views: subscriber ${call.getSubscriberContainer().childCount}," +
            " publisher ${call.getPublisherContainer().childCount}")
        // Names the two modes the call switches between and prints any other mode as its int. The
        // device part appears only when communicationDevice is non-null.
        fun routing() = println("    audio: mode ${if (audio.mode == AudioManager.MODE_NORMAL) "NORMAL"
            else if (audio.mode == AudioManager.MODE_IN_COMMUNICATION) "IN_COMMUNICATION" else audio.mode}," +
            " speakerphone ${audio.isSpeakerphoneOn}" +
            (audio.communicationDevice?.let { ", device type ${it.type}" } ?: ""))
        fun invoke(method: String, vararg args: Pair<String, Any>, audioStep: Boolean = false) {
            println("> $method${args.toMap()}")
            dart.invokeMethod(MainActivity.METHOD_CHANNEL, method, args.toMap())
            idle()
            views()
            if (audioStep) routing()
        }

        invoke("startSession", "apiKey" to "key", "sessionId" to "session-1", "token" to "token")
        invoke("initializeCall", "enableAudio" to true, "enableVideo" to true, "enableSpeaker" to true, audioStep = true)
        invoke("configureAudioSession", "isVideoCall" to true, audioStep = true)
        invoke("setSpeakerOn", "speaker" to false, audioStep = true)
        invoke("setMicrophoneEnabled", "enabled" to false)
        invoke("setCameraEnabled", "enabled" to false)
        invoke("cycleCamera")

        println("> a second participant joins session-1 and publishes")
        // Uses the same key and session id as startSession, so this participant joins the app's
        // session.
        val other = Session.Builder(activity, "key", "session-1").build()
        other.setSessionListener(object : Session.SessionListener {
            override fun onConnected(session: Session) {
                println("    participant 2: connected")
                // Publishes only from onConnected, once its own connect has succeeded.
                session.publish(Publisher.Builder(activity).build())
            }
            override fun onDisconnected(session: Session) = println("    participant 2: disconnected")
            override fun onError(session: Session, opentokError: OpentokError) = println("    participant 2: ${opentokError.message}")
            override fun onStreamReceived(session: Session, stream: Stream) = println("    participant 2 sees the app's" +
                " stream: audio ${stream.hasAudio}, video ${stream.hasVideo}, camera ${stream.cameraIndex}")
            override fun onStreamDropped(session: Session, stream: Stream) = println("    participant 2: app's stream dropped")
        })
        other.connect("token-2")
        idle()
        views()
        // The publisher container must hold at least one child by now, since getChildAt(0) is read
        // directly.
        println("    publisher view size: " + call.getPublisherContainer().getChildAt(0).layoutParams.run { "$width x $height" })
        println("> participant 2 leaves")
        other.disconnect()
        idle()
        views()

        invoke("endCall", audioStep = true)
        // Starts the same session again, this time with an empty token.
        invoke("startSession", "apiKey" to "key", "sessionId" to "session-1", "token" to "")
        dart.cancel(MainActivity.EVENT_CHANNEL)
        println("stopped listening")
    }
}
