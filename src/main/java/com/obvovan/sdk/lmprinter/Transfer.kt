/*
 * Describes the outcome of a batch transfer: one summary code for the whole batch, a detail code
 * for each key, and the logs. Detail ids are 20100 plus an offset and summary ids are 20000 plus
 * one, with 99 kept for unknown errors. So ErrorCode.UnknownError is 20199 and
 * SummaryErrorCode.UnknownError is 20099.
 */
package com.obvovan.sdk.lmprinter

import com.obvovan.ptouch.sdk.RemoveTemplate

class Transfer private constructor() {

    companion object {
        const val ErrorCodeBaseID = 20100
        const val SummaryErrorCodeBaseID = 20000
    }

    data class Result<T>(
            val errorCode: SummaryErrorCode,
            val errorCodeDetails: Map<T, ErrorCode>,
            val allLogs: List<Log>
    ) {
        /** Every key gets the same code, e.g. Aborted when the transfer never started; null keys (a null list) give none. */
        constructor(errorCode: SummaryErrorCode, keys: List<T>?, each: ErrorCode, allLogs: List<Log>) :
                this(errorCode, keys.orEmpty().associateWith { each }, allLogs)
    }

    enum class ErrorCode(val id: Int) {
        NoError(ErrorCodeBaseID),
        FileNotFound(ErrorCodeBaseID + 1),
        UnsupportedFile(ErrorCodeBaseID + 2),
        ConnectionFailed(ErrorCodeBaseID + 3),
        Aborted(ErrorCodeBaseID + 4),
        UnknownError(ErrorCodeBaseID + 99),
    }

    enum class SummaryErrorCode(val id: Int) {
        AllSuccess(SummaryErrorCodeBaseID),
        PartialSuccess(SummaryErrorCodeBaseID + 1),
        AllFailed(SummaryErrorCodeBaseID + 2),
        InitializationFailed(SummaryErrorCodeBaseID + 3),
        InvalidArgument(SummaryErrorCodeBaseID + 4),
        UnknownError(SummaryErrorCodeBaseID + 99);

        companion object {
            /** The rule is RemoveTemplate's; its answer is taken over by name. */
            @JvmStatic
            fun <T> makeSummaryCode(array: Collection<T>, isSuccessBlock: (result: T) -> Boolean): SummaryErrorCode =
                    valueOf(RemoveTemplate.SummaryErrorCode.makeSummaryCode(array, isSuccessBlock).name)
        }
    }
}
