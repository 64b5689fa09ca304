// Stand-in for the video service's publisher: the local camera and microphone; its view shows the
// camera picture; publish/unpublish go through the session.
package com.opentok.android

import android.content.Context
import android.view.View

open class PublisherKit(context: Context) {
    interface PublisherListener {
        fun onStreamCreated(publisherKit: PublisherKit, stream: Stream)
        fun onStreamDestroyed(publisherKit: PublisherKit, stream: Stream)
        fun onError(publisherKit: PublisherKit, opentokError: OpentokError)
    }

    internal var listener: PublisherListener? = null
    internal var stream: Stream? = null
    /**
     * In this stub the view is a plain empty View that draws nothing, unlike OpenTok, whose
     * publisher view renders the camera picture.
     */
    val view: View = View(context)
    val renderer: BaseVideoRenderer? = BaseVideoRenderer()
    internal var publishAudio = true
    internal var publishVideo = true
    /** Index of the camera in use, among [CAMERAS]. */
    internal var cameraIndex = 0

    fun setPublisherListener(listener: PublisherListener?) { this.listener = listener }
    fun setPublishAudio(publishAudio: Boolean) { this.publishAudio = publishAudio }
    fun setPublishVideo(publishVideo: Boolean) { this.publishVideo = publishVideo }
    /**
     * This only steps an index over two cameras, while OpenTok switches the camera the device
     * actually captures from.
     */
    fun cycleCamera() { cameraIndex = (cameraIndex + 1) % CAMERAS }

    private companion object { const val CAMERAS = 2 } // front and back
}

class Publisher private constructor(
    context: Context,
    val resolution: CameraCaptureResolution,
    val frameRate: CameraCaptureFrameRate,
) : PublisherKit(context) {
    enum class CameraCaptureResolution { LOW, MEDIUM, HIGH }
    enum class CameraCaptureFrameRate { FPS_7, FPS_15, FPS_30 }

    class Builder(private val context: Context) {
        private var resolution = CameraCaptureResolution.MEDIUM
        private var frameRate = CameraCaptureFrameRate.FPS_30
        fun resolution(resolution: CameraCaptureResolution) = apply { this.resolution = resolution }
        fun frameRate(frameRate: CameraCaptureFrameRate) = apply { this.frameRate = frameRate }
        fun build() = Publisher(context, resolution, frameRate)
    }
}
