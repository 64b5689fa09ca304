/*
 * Bridges Flutter and the native call. configureFlutterEngine registers the call view factory,
 * creates the controller, sends each method-channel call through handle to the controller, and
 * keeps the event-channel sink while Dart listens. The controller is created before the method
 * handler is set, so no call can reach handle before the controller exists. Events go out through
 * sendEvent, which posts to the main looper because Flutter channel messages must be sent on the
 * platform thread.
 */
package com.vFairs.mobileAppV2

import android.os.Handler
import android.os.Looper
import app.video.VideoCallController
import app.video.VideoEvent
import app.video.VideoPlatformViewFactory
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The app's start: shows the call view to Flutter, answers the call methods and sends call events.
 */
class MainActivity : FlutterActivity() {
    private lateinit var controller: VideoCallController
    private var sink: EventChannel.EventSink? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        flutterEngine.platformViewsController.registry.registerViewFactory(VIEW_TYPE, VideoPlatformViewFactory())
        controller = VideoCallController(this)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        MethodChannel(messenger, METHOD_CHANNEL).setMethodCallHandler { call, result ->
            try {
                // Known methods always answer success with null, so Dart learns only that the call
                // ran; unknown names get notImplemented.
                if (handle(call)) result.success(null) else result.notImplemented()
            } catch (e: IllegalArgumentException) {
                // Only IllegalArgumentException is caught, which is what arg throws for a missing
                // value; other exceptions from the controller are not turned into channel errors
                // here.
                result.error("bad-arguments", e.message, null)
            }
        }
        EventChannel(messenger, EVENT_CHANNEL).setStreamHandler(object : EventChannel.StreamHandler {
            // A new listen replaces the previous sink, and cancel clears it; after that, sendEvent
            // drops events.
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) { sink = events }
            override fun onCancel(arguments: Any?) { sink = null }
        })
    }

    /** Runs [call] on the controller; false for an unknown method. */
    private fun handle(call: MethodCall): Boolean {
        // call.argument yields null both for an absent key and for an explicit null, and in either
        // case the lookup throws with the key's name.
        fun <T> arg(key: String): T = call.argument<T>(key) ?: throw IllegalArgumentException("missing $key")
        when (call.method) {
            "startSession" -> controller.startSession(arg("apiKey"), arg("sessionId"), arg("token"))
            "initializeCall" -> controller.initializeCall(arg("enableAudio"), arg("enableVideo"), arg("enableSpeaker"))
            "configureAudioSession" -> controller.configureAudioSession(arg("isVideoCall"))
            "setSpeakerOn" -> controller.setSpeakerOn(arg("speaker"))
            "setMicrophoneEnabled" -> controller.setMicrophoneEnabled(arg("enabled"))
            "setCameraEnabled" -> controller.setCameraEnabled(arg("enabled"))
            "cycleCamera" -> controller.cycleCamera()
            "endCall" -> controller.endCall()
            else -> return false
        }
        return true
    }

    fun eventSink(): EventChannel.EventSink? = sink

    /** Hands [event]'s name to [sink] on the main thread; nothing when no one listens. */
    fun sendEvent(event: VideoEvent, sink: EventChannel.EventSink?) {
        // The parameter shadows the field, so the sink that was passed in is the one posted to,
        // even if Dart cancels before the post runs.
        sink ?: return
        mainHandler.post { sink.success(event.name) }
    }

    companion object {
        const val METHOD_CHANNEL = "com.vFairs.mobileAppV2/video"
        const val EVENT_CHANNEL = "com.vFairs.mobileAppV2/video/events"
        const val VIEW_TYPE = "video-call-view"
    }
}
