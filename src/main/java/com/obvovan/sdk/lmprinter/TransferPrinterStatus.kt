/*
 * Converts the printer layer's error codes into this layer's print error codes and status error
 * codes, using when expressions that name every code.
 */
package com.obvovan.sdk.lmprinter

import com.obvovan.ptouch.sdk.PrinterInfo.ErrorCode as V3

/**
 * Maps each error the printer layer reports onto this layer's codes (no else branch: a new printer
 * code must be mapped here).
 */
class TransferPrinterStatus private constructor() {
    companion object {
        @JvmStatic
        fun parsePrintErrorCode(code: V3): PrintError.ErrorCode = when (code) {
            V3.ERROR_NONE -> PrintError.ErrorCode.NoError
            // ERROR_COMMUNICATION becomes a communication error for printing but PrinterNotFound
            // for status requests.
            V3.ERROR_COMMUNICATION -> PrintError.ErrorCode.PrinterStatusErrorCommunicationError
            V3.ERROR_FILE_NOT_FOUND -> PrintError.ErrorCode.FilepathURLError
            V3.ERROR_FILE_NOT_SUPPORTED -> PrintError.ErrorCode.UnsupportedFileError
            V3.ERROR_PAGE_OUT_OF_RANGE -> PrintError.ErrorCode.PDFPageError
            // Three different faults share PrintSettingsError, so a caller cannot tell a missing
            // template from a wrong model or a bad parameter by the code alone.
            V3.ERROR_TEMPLATE_NOT_FOUND, V3.ERROR_INVALID_PARAMETER, V3.ERROR_WRONG_MODEL -> PrintError.ErrorCode.PrintSettingsError
            V3.ERROR_NO_DATA -> PrintError.ErrorCode.InvalidArgumentError
            V3.ERROR_CANCEL -> PrintError.ErrorCode.Canceled
            V3.ERROR_UNKNOWN -> PrintError.ErrorCode.UnknownError
        }

        /** A status request fails only by not reaching the printer; any other code is unexpected. */
        @JvmStatic
        fun parseGetStatusErrorCode(code: V3): GetStatusError.ErrorCode = when (code) {
            V3.ERROR_NONE -> GetStatusError.ErrorCode.NoError
            V3.ERROR_COMMUNICATION -> GetStatusError.ErrorCode.PrinterNotFound
            // For example, ERROR_CANCEL gives UnknownError here, though the print mapping turns it
            // into Canceled.
            V3.ERROR_FILE_NOT_FOUND, V3.ERROR_FILE_NOT_SUPPORTED, V3.ERROR_PAGE_OUT_OF_RANGE, V3.ERROR_TEMPLATE_NOT_FOUND,
            V3.ERROR_INVALID_PARAMETER, V3.ERROR_WRONG_MODEL, V3.ERROR_NO_DATA, V3.ERROR_CANCEL, V3.ERROR_UNKNOWN ->
                GetStatusError.ErrorCode.UnknownError
        }
    }
}
