/*
 * Delivers log entries from SDK code to the callbacks registered for the current call.
 * setNewGlobalLogging must run before addCallback, since a callback attaches to whichever scope is
 * current at that moment. The send functions read the volatile scope once, so one entry never
 * mixes the method name, converter or callbacks of two scopes. Stack positions skip every frame
 * whose class name begins with Logging's own, which also covers its nested classes.
 */
package com.obvovan.ptouch.sdk

import com.obvovan.sdk.lmprinter.Log
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Process-wide logging. Each SDK call starts a new scope (its method name, a converter for the
 * printer layer's numeric codes, and the callbacks that receive its logs); starting a scope drops
 * the previous one and its callbacks.
 */
object Logging {
    fun interface Callback {
        fun onLog(log: Log)
    }

    private class Scope(val methodName: String, val converter: (Int) -> Int) {
        /**
         * Copy-on-write lets a callback be added while a send is iterating, without a
         * ConcurrentModificationException.
         */
        val callbacks = CopyOnWriteArrayList<Callback>()
    }

    @Volatile
    private var scope = Scope("") { it }

    @JvmStatic
    fun setNewGlobalLogging(methodName: String, converter: (Int) -> Int) {
        scope = Scope(methodName, converter)
    }

    @JvmStatic
    fun addCallback(callback: Callback) {
        scope.callbacks.add(callback)
    }

    /** A log whose id is already a V4 id. */
    @JvmStatic
    fun sendLogWithLevelV4(level: Log.Level, messageEn: String, id: Int, fileName: String, line: Int) {
        val s = scope
        send(s, Log(level, messageEn, id, s.methodName, fileName, line))
    }

    /** A log from the printer layer: its numeric code goes through the scope's converter. */
    @JvmStatic
    fun sendLog(level: Log.Level, code: Int, messageEn: String) {
        val s = scope
        val at = frame(0)
        // Example: with the converter { it + 30000 }, printer code 1 is logged with id 30001. File
        // and line come from the first frame outside Logging.
        send(s, Log(level, messageEn, s.converter(code), s.methodName, at?.fileName ?: "", at?.lineNumber ?: 0))
    }

    @JvmStatic
    fun getCurrentMethodName(): String = frame(0)?.methodName ?: ""

    @JvmStatic
    fun getCallerMethodName(): String = frame(1)?.methodName ?: ""

    @JvmStatic
    fun getCurrentFileName(): String = frame(0)?.fileName ?: ""

    @JvmStatic
    fun getCurrentLine(): Int = frame(0)?.lineNumber ?: 0

    private fun send(s: Scope, log: Log) = s.callbacks.forEach { it.onLog(log) }

    /** Frame 0 is the code that called into Logging, frame 1 its caller. */
    private fun frame(n: Int): StackTraceElement? =
            Throwable().stackTrace.dropWhile { it.className.startsWith(Logging::class.java.name) }.getOrNull(n)
}
