/*
 * Runs a one-to-one video call over an OpenTok session and reports each stage to the activity's
 * event sink as a VideoEvent. startSession connects, and the session listener then builds and
 * publishes the local camera and subscribes to the first remote stream, putting both views into
 * the shared VideoPlatformView containers. Audio output is steered between loudspeaker and
 * earpiece from useSpeaker, applied at once and again through delayed main-thread posts when
 * streams come up or callers change it. endCall cancels those posts, tears down publisher,
 * subscriber and session in that order, and restores normal audio mode and focus.
 */
package app.video

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import com.opentok.android.BaseVideoRenderer
import com.opentok.android.OpentokError
import com.opentok.android.Publisher
import com.opentok.android.PublisherKit
import com.opentok.android.Session
import com.opentok.android.Stream
import com.opentok.android.Subscriber
import com.opentok.android.SubscriberKit
import com.vFairs.mobileAppV2.MainActivity

/**
 * Holds at most one session, one publisher and one subscriber; each is a nullable slot set by the
 * listeners or startSession and cleared by endCall.
 */
class VideoCallController(private val activity: MainActivity) {
    private var session: Session? = null
    private var publisher: Publisher? = null
    private var subscriber: Subscriber? = null
    private var audioManager: AudioManager? = null
    private var audioFocusRequest: AudioFocusRequest? = null
    private var connected = false
    /**
     * Wanted output route; every delayed routing post reads this field when it runs, not when it
     * was posted, so the most recent setter wins.
     */
    private var useSpeaker = false
    private val mainHandler = Handler(Looper.getMainLooper())
    private lateinit var opentokVideoPlatformView: VideoPlatformView

    init {
        // getOrCreateView hands back one shared view, so every controller and every Flutter
        // platform view use the same two containers.
        opentokVideoPlatformView = VideoPlatformViewFactory.getOrCreateView(activity)
        initAudioManager()
    }

    private fun onAudioFocusChanged(focusChange: Int) {
        // Only full gain and loss are matched and both just log; other focus changes fall through
        // and leave routing as it is.
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                Log.d("OneToOneVideo", "Audio focus gained - keeping current audio state")
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                Log.d("OneToOneVideo", "Audio focus lost - keeping current audio state")
            }
        }
    }

    private fun initAudioManager() {
        audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        val playbackAttributes =
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()

        // Built once here and reused: configureAudioSession requests it and endCall abandons the
        // same object.
        audioFocusRequest =
            AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(playbackAttributes)
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener { focusChange -> onAudioFocusChanged(focusChange) }
                .build()
    }

    fun cycleCamera() {
        publisher?.cycleCamera()
    }

    fun setMicrophoneEnabled(enabled: Boolean) {
        publisher?.setPublishAudio(enabled)
    }

    /**
     * Routes now and again at 150 and 450 ms; e.g. setSpeakerOn(true) then setSpeakerOn(false) 100
     * ms later makes both pending repeats apply the earpiece, since they read useSpeaker at run
     * time.
     */
    fun setSpeakerOn(speaker: Boolean) {
        useSpeaker = speaker
        applyAudioRoute(speaker)
        mainHandler.postDelayed({ applyAudioRoute(useSpeaker) }, 150)
        mainHandler.postDelayed({ applyAudioRoute(useSpeaker) }, 450)
    }

    fun setCameraEnabled(enabled: Boolean) {
        publisher?.setPublishVideo(enabled)
    }

    private val sessionListener: Session.SessionListener =
        object : Session.SessionListener {
            // The publisher is only ever created here, so it is null until the session connects
            // and initializeCall made before then only logs.
            override fun onConnected(session: Session) {
                Log.d("OneToOneVideo", "Session Connected")
                connected = true

                activity.sendEvent(VideoEvent.loggedIn, activity.eventSink())

                // Create publisher with medium resolution at 30 fps
                val builder =
                    Publisher.Builder(activity)
                        .resolution(Publisher.CameraCaptureResolution.MEDIUM)
                        .frameRate(Publisher.CameraCaptureFrameRate.FPS_30)
                publisher = builder.build()
                // The listener is attached before session.publish so onStreamCreated reaches
                // publisherListener and triggers routing.
                publisher!!.setPublisherListener(publisherListener)

                // Set video style to fill the container
                publisher!!.renderer?.setStyle(
                    BaseVideoRenderer.STYLE_VIDEO_SCALE,
                    BaseVideoRenderer.STYLE_VIDEO_FILL,
                )
                opentokVideoPlatformView.getPublisherContainer().addView(publisher!!.view)
                session.publish(publisher)
            }

            override fun onDisconnected(session: Session) {
                Log.d("OneToOneVideo", "Session Disconnected")
                connected = false
                activity.sendEvent(VideoEvent.loggedOut, activity.eventSink())
            }

            override fun onError(session: Session, opentokError: OpentokError) {
                Log.e("OneToOneVideo", "Session error: ${opentokError.message}")
                connected = false
                activity.sendEvent(VideoEvent.error, activity.eventSink())
            }

            override fun onStreamDropped(session: Session, stream: Stream) {
                Log.d("OneToOneVideo", "Stream Dropped")
                // Only the stream of the current subscriber clears it; with no subscriber the left
                // side is null, the test fails and nothing happens.
                if (subscriber?.stream?.streamId == stream.streamId) {
                    opentokVideoPlatformView.getSubscriberContainer().removeAllViews()
                    subscriber = null
                    activity.sendEvent(VideoEvent.streamLost, activity.eventSink())
                }
            }

            override fun onStreamReceived(session: Session, stream: Stream) {
                Log.d("OneToOneVideo", "Stream Received")
                // Only the first remote stream is subscribed; later ones are ignored until
                // onStreamDropped clears the slot.
                if (subscriber == null) {
                    subscriber = Subscriber.Builder(activity, stream).build()
                    subscriber?.renderer?.setStyle(
                        BaseVideoRenderer.STYLE_VIDEO_SCALE,
                        BaseVideoRenderer.STYLE_VIDEO_FILL,
                    )
                    subscriber?.setSubscriberListener(subscriberListener)
                    session.subscribe(subscriber)
                    opentokVideoPlatformView.getSubscriberContainer().addView(subscriber?.view)

                    // Re-seats the publisher view now that the remote view fills its container.
                    movePublisherViewToPlatform()
                    activity.sendEvent(VideoEvent.otherUserJoined, activity.eventSink())
                }
            }
        }

    private val publisherListener: PublisherKit.PublisherListener =
        object : PublisherKit.PublisherListener {
            override fun onError(publisherKit: PublisherKit, opentokError: OpentokError) {
                Log.e("OneToOneVideo", "Publisher error: ${opentokError.message}")
                activity.sendEvent(VideoEvent.error, activity.eventSink())
            }

            override fun onStreamCreated(publisherKit: PublisherKit, stream: Stream) {
                Log.d("OneToOneVideo", "Publisher Stream Created")
                // Routing is re-applied once local media is live, using whatever useSpeaker holds
                // at that moment.
                scheduleAudioRouting()
                activity.sendEvent(VideoEvent.publisherReady, activity.eventSink())
            }

            override fun onStreamDestroyed(publisherKit: PublisherKit, stream: Stream) {
                Log.d("OneToOneVideo", "Publisher Stream Destroyed")
                activity.sendEvent(VideoEvent.localStreamLost, activity.eventSink())
            }
        }

    private val subscriberListener: SubscriberKit.SubscriberListener =
        object : SubscriberKit.SubscriberListener {
            override fun onConnected(subscriberKit: SubscriberKit) {
                Log.d("OneToOneVideo", "Subscriber Connected")
                // Remote audio starting is the other trigger that re-applies routing.
                scheduleAudioRouting()
            }

            override fun onDisconnected(subscriberKit: SubscriberKit) {
                Log.d("OneToOneVideo", "Subscriber Disconnected")
            }

            override fun onError(subscriberKit: SubscriberKit, opentokError: OpentokError) {
                Log.e("OneToOneVideo", "Subscriber error: ${opentokError.message}")
                activity.sendEvent(VideoEvent.error, activity.eventSink())
            }
        }

    /**
     * Sets communication mode on every call, then on API 31+ picks the built-in speaker or
     * earpiece as the communication device, falling back to the speakerphone flag when that device
     * type is absent; older APIs only set the flag. Does nothing if audioManager is null.
     */
    private fun applyAudioRoute(speaker: Boolean) {
        val am = audioManager ?: return
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (speaker) {
                val out = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                val builtIn = out.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                if (builtIn != null) {
                    val ok = am.setCommunicationDevice(builtIn)
                    Log.d("OneToOneVideo", "Routing: SPEAKER setCommunicationDevice=$ok")
                } else {
                    am.isSpeakerphoneOn = true
                    Log.w(
                        "OneToOneVideo",
                        "Routing: no TYPE_BUILTIN_SPEAKER, fallback isSpeakerphoneOn=true",
                    )
                }
            } else {
                val earpiece =
                    am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                        .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
                if (earpiece != null) {
                    val ok = am.setCommunicationDevice(earpiece)
                    Log.d("OneToOneVideo", "Routing: EARPIECE setCommunicationDevice=$ok")
                } else {
                    am.isSpeakerphoneOn = false
                    Log.w(
                        "OneToOneVideo",
                        "Routing: no TYPE_BUILTIN_EARPIECE, fallback isSpeakerphoneOn=false",
                    )
                }
            }
        } else {
            am.isSpeakerphoneOn = speaker
            Log.d("OneToOneVideo", "Routing: isSpeakerphoneOn=$speaker (pre-API 31)")
        }
    }

    /**
     * Applies now, then again at 120 and 400 ms; earlier posts are cancelled only by endCall, and
     * all read the current useSpeaker.
     */
    private fun scheduleAudioRouting() {
        mainHandler.post { applyAudioRoute(useSpeaker) }
        mainHandler.postDelayed({ applyAudioRoute(useSpeaker) }, 120)
        mainHandler.postDelayed({ applyAudioRoute(useSpeaker) }, 400)
    }

    private fun movePublisherViewToPlatform() {
        // Does nothing without a publisher, and the let below does nothing if its view has no
        // parent; otherwise the view is removed and added back to the publisher container with
        // match-parent size.
        val p = publisher ?: return
        val v = p.view
        (v.parent as? ViewGroup)?.let { parent ->
            parent.removeView(v)
            opentokVideoPlatformView.getPublisherContainer().addView(
                v,
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
            )
        }
    }

    /**
     * Applies the route once with no delayed repeats, then asks for audio focus.
     */
    fun configureAudioSession(isVideoCall: Boolean) {
        useSpeaker = isVideoCall
        applyAudioRoute(isVideoCall)
        audioFocusRequest?.let { request -> audioManager?.requestAudioFocus(request) }
        Log.d(
            "OneToOneVideo",
            "configureAudioSession: isVideoCall=$isVideoCall -> useSpeaker=$useSpeaker",
        )
    }

    fun endCall() {
        connected = false
        // Routing posts still queued would bring communication mode back after the call.
        mainHandler.removeCallbacksAndMessages(null)
        // Unpublish and unsubscribe run while session is still set, because it is nulled further
        // down; after that the session? calls would do nothing.
        publisher?.let {
            session?.unpublish(it)
            opentokVideoPlatformView.getPublisherContainer().removeAllViews()
        }
        publisher = null

        subscriber?.let {
            session?.unsubscribe(it)
            opentokVideoPlatformView.getSubscriberContainer().removeAllViews()
        }
        subscriber = null

        session?.disconnect()
        session = null

        // Undoes applyAudioRoute: API 31+ clears the chosen device, older APIs turn the
        // speakerphone flag off, then mode returns to normal and the focus request from
        // configureAudioSession is released.
        audioManager?.let { am ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                am.clearCommunicationDevice()
            } else {
                am.isSpeakerphoneOn = false
            }
            am.mode = AudioManager.MODE_NORMAL
            audioFocusRequest?.let { req -> am.abandonAudioFocusRequest(req) }
        }

        // loggedOut is sent here directly rather than left to the session listener.
        activity.sendEvent(VideoEvent.loggedOut, activity.eventSink())
    }

    /**
     * connect only starts the handshake, so wait is sent right away and loggedIn follows later
     * from onConnected.
     */
    fun startSession(apiKey: String, sessionId: String, token: String) {
        session =
            Session.Builder(activity, apiKey, sessionId).build().apply {
                setSessionListener(sessionListener)
                connect(token)
            }

        activity.sendEvent(VideoEvent.wait, activity.eventSink())
    }

    /**
     * Publishing flags take effect only once onConnected has built the publisher; before that they
     * are just logged.
     */
    fun initializeCall(enableAudio: Boolean, enableVideo: Boolean, enableSpeaker: Boolean) {
        if (publisher != null) {
            publisher?.setPublishAudio(enableAudio)
            Log.d("OneToOneVideo", "Android Audio initialized: $enableAudio")
        } else {
            Log.w("OneToOneVideo", "Cannot initialize audio: publisher is null")
        }

        if (publisher != null) {
            publisher?.setPublishVideo(enableVideo)
            Log.d("OneToOneVideo", "Android Video initialized: $enableVideo")
        } else {
            Log.w("OneToOneVideo", "Cannot initialize video: publisher is null")
        }

        // Stored first so that the immediate route and the three posts from scheduleAudioRouting
        // (now, 120 and 400 ms) all use the new value.
        useSpeaker = enableSpeaker
        if (audioManager != null) {
            applyAudioRoute(enableSpeaker)
            scheduleAudioRouting()
            Log.d(
                "OneToOneVideo",
                "Android output routing: speaker=$enableSpeaker (video call uses true → loudspeaker)",
            )
        } else {
            Log.w("OneToOneVideo", "Cannot initialize speaker: audioManager is null")
        }

        Log.d(
            "OneToOneVideo",
            "Android Call initialized - Audio: $enableAudio, Video: $enableVideo, Speaker: $enableSpeaker",
        )
    }
}
