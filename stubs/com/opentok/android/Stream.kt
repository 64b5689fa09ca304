// Stand-in for the video service's stream, error and video renderer. A stream is what the other
// participants see of a publisher: its id and, live, whether it sends audio and video and from which camera.
package com.opentok.android

class Stream internal constructor(val streamId: String, private val publisher: PublisherKit) {
    val hasAudio get() = publisher.publishAudio
    val hasVideo get() = publisher.publishVideo
    val cameraIndex get() = publisher.cameraIndex
}

/**
 * The SDK's OpentokError also has an error domain and code; this one holds only a message.
 */
class OpentokError(val message: String)

/** Draws a stream's frames; styles such as scaling are kept by key. */
open class BaseVideoRenderer {
    private val styles = HashMap<String, String>()

    fun setStyle(key: String, value: String) { styles[key] = value }

    companion object {
        const val STYLE_VIDEO_SCALE = "STYLE_VIDEO_SCALE"
        const val STYLE_VIDEO_FILL = "STYLE_VIDEO_FILL"
    }
}
