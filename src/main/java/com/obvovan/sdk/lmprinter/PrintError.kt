/*
 * Outcome of a print or send call: a code with ids from 30000 to 30099, an optional main log, and
 * every log.
 */
package com.obvovan.sdk.lmprinter

data class PrintError(
        val code: ErrorCode,
        val mainLog: Log?,
        val allLogs: List<Log>
) {
    enum class ErrorCode(val ID: Int) {
        NoError(30000),
        PrintSettingsError(30001),
        FilepathURLError(30002),
        PDFPageError(30003),
        InvalidArgumentError(30004),
        UnsupportedFileError(30005),
        Canceled(30006),
        PrinterStatusErrorCommunicationError(30007),
        UnknownError(30099),
    }
}
