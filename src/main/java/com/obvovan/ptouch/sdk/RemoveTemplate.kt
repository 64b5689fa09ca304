/*
 * Holds the outcome types for removing templates: a per-key map of detailed error codes, one
 * summary code and the logs collected along the way. The summary code is worked out by
 * makeSummaryCode, which checks each item of a collection against a success test and an optional
 * failure test. It then turns the mix it found into AllSuccess, PartialSuccess or AllFailed.
 */
package com.obvovan.ptouch.sdk

import com.obvovan.sdk.lmprinter.Log

class RemoveTemplate private constructor() {

    companion object {
        /**
         * Detailed codes run from 21100 upward and summary codes from 21000 upward, so the two
         * ranges stay apart as long as offsets stay below 100.
         */
        const val ErrorCodeBaseID = 21100
        const val SummaryErrorCodeBaseID = 21000
    }

    /**
     * The default Result means success with no per-key details and no logs.
     */
    data class Result(
            val errorCodeDetails: Map<Int, ErrorCode> = mapOf(),
            val errorCode: SummaryErrorCode = SummaryErrorCode.AllSuccess,
            val allLogs: List<Log> = listOf())

    enum class ErrorCode(val id: Int) {
        NoError(ErrorCodeBaseID),
        Unsupported(ErrorCodeBaseID + 1),
        KeyNotFound(ErrorCodeBaseID + 2),
        ConnectionFailed(ErrorCodeBaseID + 3),
        UnresponsiveState(ErrorCodeBaseID + 4),
        Aborted(ErrorCodeBaseID + 5),
        MissingCredential(ErrorCodeBaseID + 6),
        InvalidCredential(ErrorCodeBaseID + 7),
        ExpiredCredential(ErrorCodeBaseID + 8),
        MismatchedCredentialFormat(ErrorCodeBaseID + 9),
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
            @JvmStatic
            fun <T> makeSummaryCode(array: Collection<T>,
                                    isSuccessBlock: (result: T) -> Boolean): SummaryErrorCode {
                // Passing null for the failure test makes every item that is not a success count
                // as a failure.
                return makeSummaryCode(array, isSuccessBlock, null)
            }

            @JvmStatic
            fun <T> makeSummaryCode(array: Collection<T>,
                                    isSuccessBlock: (result: T) -> Boolean,
                                    isFailedBlock: ((result: T) -> Boolean)?): SummaryErrorCode {
                var containsSuccess = false
                var containsFailure = false
                // One item can set both flags if both tests accept it.
                array.forEach { item: T ->
                    if (isSuccessBlock(item)) {
                        containsSuccess = true
                    }
                    // Without a failure block, anything that is not a success counts as a failure
                    if (isFailedBlock?.invoke(item) ?: !isSuccessBlock(item)) {
                        containsFailure = true
                    }
                }
                // For example, success results [true, false] give PartialSuccess, while [true,
                // true] give AllSuccess.
                if (containsSuccess) {
                    if (containsFailure) {
                        return PartialSuccess
                    }
                    return AllSuccess
                }
                if (containsFailure) {
                    return AllFailed
                }
                // This is also reached for an empty collection, or when no item passes either
                // test.
                return AllFailed
            }
        }
    }
}
