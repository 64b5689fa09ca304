/*
 * Defines a log entry and picks the entry that best sums up a list. pickMainLog favours the lowest
 * Level ordinal, so an Error beats any Warning. pickMainLogString then gives the description, the
 * plain message, or an empty string when the list is empty.
 */
package com.obvovan.sdk.lmprinter

/**
 * One log line of an SDK call: its level, English message, code id, and where it was sent from.
 */
data class Log(
        val level: Level,
        val messageEn: String,
        val id: Int,
        val methodName: String,
        val fileName: String,
        val line: Int
) {
    /** Ordered from the most severe. */
    enum class Level {
        Error,
        Warning,
    }

    /** Only errors carry a description; a warning does not describe an error. */
    val errorDescription: String?
        get() = if (level == Level.Error) "$messageEn (code $id in $methodName, $fileName:$line)" else null

    companion object {
        /** The most severe log; the first one among equally severe logs. */
        @JvmStatic
        fun pickMainLog(logs: List<Log>): Log? = logs.minByOrNull { it.level.ordinal }

        /**
         * Example: [Warning w, Error e] yields e's errorDescription, while [Warning w] alone
         * yields w's messageEn.
         */
        @JvmStatic
        fun pickMainLogString(logs: List<Log>): String =
                pickMainLog(logs)?.let { it.errorDescription ?: it.messageEn } ?: ""
    }
}
