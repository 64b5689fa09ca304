// Stand-in for the video service's session: sessions with the same session id meet in one
// in-process relay; every listener answer is posted to the main looper.
package com.opentok.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID

class Session private constructor(private val apiKey: String, private val sessionId: String) {
    /**
     * The context is never used here, though the SDK's builder needs it.
     */
    class Builder(context: Context, private val apiKey: String, private val sessionId: String) {
        fun build() = Session(apiKey, sessionId)
    }

    interface SessionListener {
        fun onConnected(session: Session)
        fun onDisconnected(session: Session)
        fun onError(session: Session, opentokError: OpentokError)
        fun onStreamReceived(session: Session, stream: Stream)
        fun onStreamDropped(session: Session, stream: Stream)
    }

    private val main = Handler(Looper.getMainLooper())
    private var listener: SessionListener? = null
    private var publisher: PublisherKit? = null

    fun setSessionListener(listener: SessionListener?) { this.listener = listener }

    private fun tell(call: SessionListener.() -> Unit) { main.post { listener?.call() } }

    private fun others() = relay[sessionId].orEmpty().filter { it !== this }

    fun connect(token: String) {
        // Only empty credentials are rejected here, so any non-empty token connects, while the
        // OpenTok service refuses tokens it did not issue for this session.
        if (apiKey.isEmpty() || sessionId.isEmpty() || token.isEmpty()) {
            tell { onError(this@Session, OpentokError("Invalid credentials: apiKey, session id and token are needed")) }
            return
        }
        relay.getOrPut(sessionId) { mutableListOf() } += this
        tell { onConnected(this@Session) }
        others().mapNotNull { it.publisher?.stream }.forEach { tell { onStreamReceived(this@Session, it) } }
    }

    fun publish(publisher: PublisherKit?) {
        val p = publisher ?: return
        val stream = Stream(UUID.randomUUID().toString(), p)
        this.publisher = p
        p.stream = stream
        main.post { p.listener?.onStreamCreated(p, stream) }
        others().forEach { s -> s.tell { onStreamReceived(s, stream) } }
    }

    fun unpublish(publisher: PublisherKit) {
        val stream = publisher.stream?.takeIf { this.publisher === publisher } ?: return
        this.publisher = null
        publisher.stream = null
        main.post { publisher.listener?.onStreamDestroyed(publisher, stream) }
        others().forEach { s -> s.tell { onStreamDropped(s, stream) } }
    }

    /** Connects the subscriber while its stream is still published in this session. */
    fun subscribe(subscriber: SubscriberKit?) {
        val s = subscriber ?: return
        val live = others().any { it.publisher?.stream === s.stream }
        main.post {
            if (live) s.listener?.onConnected(s) else s.listener?.onError(s, OpentokError("Stream is gone"))
        }
    }

    fun unsubscribe(subscriber: SubscriberKit) { main.post { subscriber.listener?.onDisconnected(subscriber) } }

    fun disconnect() {
        val room = relay[sessionId] ?: return
        if (!room.contains(this)) return
        publisher?.let { unpublish(it) }
        room -= this
        tell { onDisconnected(this@Session) }
    }

    private companion object {
        /** The relay: the connected sessions of each session id, process-wide. */
        val relay = HashMap<String, MutableList<Session>>()
    }
}
