// Stand-in for the Flutter engine's platform channels: the messenger keeps each channel's handler
// in-process (no encoding); invokeMethod and listen play the Dart side.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    internal val streamHandlers = HashMap<String, EventChannel.StreamHandler>()

    /** Dart side: calls [method] on channel [name]; gives the success value, throws on error or no answer. */
    fun invokeMethod(name: String, method: String, arguments: Any? = null): Any? {
        var answer: Result<Any?>? = null
        val handler = methodHandlers[name] ?: throw IllegalStateException("no handler on $name")
        handler.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = Result.success(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                answer = Result.failure(IllegalArgumentException("$errorCode: $errorMessage"))
            }
            override fun notImplemented() {
                answer = Result.failure(UnsupportedOperationException("$method not implemented on $name"))
            }
        })
        // Only an answer given before onMethodCall returns counts. A later one, such as one posted
        // to the main looper, is lost and null comes back, whereas Dart's invokeMethod waits for
        // the reply.
        return answer?.getOrThrow()
    }

    /** Dart side: starts listening on event channel [name]; events go to [sink]. */
    fun listen(name: String, sink: EventChannel.EventSink) = streamHandlers.getValue(name).onListen(null, sink)

    /** Dart side: stops listening on event channel [name]. */
    fun cancel(name: String) = streamHandlers.getValue(name).onCancel(null)
}

/** Stand-in for a method call: its name and arguments (a map for keyed arguments). */
class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    /**
     * An argument that is not a map gives null here, where Flutter's MethodCall.argument throws
     * ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

/** Stand-in for a method channel: registers its handler under its name with the messenger. */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler { fun onMethodCall(call: MethodCall, result: Result) }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.methodHandlers.remove(name) else messenger.methodHandlers[name] = handler
    }
}

/** Stand-in for an event channel: registers its stream handler under its name with the messenger. */
class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    /**
     * Flutter's EventSink also has error and endOfStream; this one has only success.
     */
    fun interface EventSink { fun success(event: Any?) }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink)
        fun onCancel(arguments: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) {
        if (handler == null) messenger.streamHandlers.remove(name) else messenger.streamHandlers[name] = handler
    }
}

/** Stand-in for the standard message codec; this engine hands values over as they are. */
class StandardMessageCodec private constructor() {
    companion object { @JvmField val INSTANCE = StandardMessageCodec() }
}
