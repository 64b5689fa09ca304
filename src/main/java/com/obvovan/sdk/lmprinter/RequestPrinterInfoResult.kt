/*
 * Pairs the requested value, if any, with an error that holds a code from the 22000 range, all
 * logs and a description.
 */
package com.obvovan.sdk.lmprinter

/** The value is present only when the error's code is NoError. */
data class RequestPrinterInfoResult<T>(
        val value: T?,
        val error: RequestPrinterInfoError
)

data class RequestPrinterInfoError(
        val code: RequestPrinterInfoErrorCode,
        val allLogs: List<Log>,
        val description: String
)

enum class RequestPrinterInfoErrorCode(val id: Int) {
    NoError(22000),
    ConnectionFailed(22001),
    Unsupported(22002),
    UnknownError(22099),
}
