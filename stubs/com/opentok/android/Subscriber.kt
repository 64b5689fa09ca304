// Stand-in for the video service's subscriber: plays one remote stream in its view once the
// session subscribes it.
package com.opentok.android

import android.content.Context
import android.view.View

open class SubscriberKit(context: Context, val stream: Stream) {
    interface SubscriberListener {
        fun onConnected(subscriberKit: SubscriberKit)
        fun onDisconnected(subscriberKit: SubscriberKit)
        fun onError(subscriberKit: SubscriberKit, opentokError: OpentokError)
    }

    internal var listener: SubscriberListener? = null
    /**
     * A blank View: unlike the SDK's subscriber view, it never shows the stream's video.
     */
    val view: View = View(context)
    val renderer: BaseVideoRenderer? = BaseVideoRenderer()

    fun setSubscriberListener(listener: SubscriberListener?) { this.listener = listener }
}

class Subscriber private constructor(context: Context, stream: Stream) : SubscriberKit(context, stream) {
    class Builder(private val context: Context, private val stream: Stream) {
        fun build() = Subscriber(context, stream)
    }
}
