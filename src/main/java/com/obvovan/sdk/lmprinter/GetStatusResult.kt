/*
 * Pairs a status call's error code, with ids from 31000, with a printer status that may be null.
 */
package com.obvovan.sdk.lmprinter

data class GetStatusResult(
        val error: GetStatusError,
        val printerStatus: PrinterStatus?
)

data class GetStatusError(val code: ErrorCode) {
    enum class ErrorCode(val id: Int) {
        NoError(31000),
        PrinterNotFound(31001),
        UnknownError(31099),
    }
}
