/*
 * Orders and results for reading and writing the printer's auto power-off time and print speed. A
 * default request order asks for both values, and a default update order holds only nulls, so it
 * changes nothing. Each result's code ids sit in their own range, the 20800s for reads and the
 * 20900s for writes. The private no-argument constructors let JNIUtil.build create a result first;
 * a reply without a code key leaves it at UnknownError, since build sets only fields present in
 * the JSON.
 */
package com.obvovan.sdk.lmprinter

import com.obvovan.sdk.lmprinter.printerconfig.AutoPowerOffTime
import com.obvovan.sdk.lmprinter.printerconfig.PrintSpeed

/** Which configuration values to read from the printer. */
data class PrinterConfigRequestOrder(
        val autoPowerOffTime: Boolean = true,
        val printSpeed: Boolean = true
)

/** The values to write to the printer; a null value is left as it is. */
data class PrinterConfigUpdateOrder(
        val autoPowerOffTime: AutoPowerOffTime? = null,
        val printSpeed: PrintSpeed? = null
)

/** A value is null when it was not requested or the printer has none set. */
data class PrinterConfigRequestResult @JvmOverloads constructor(
        val code: Code,
        val allLogs: List<Log>,
        val autoPowerOffTime: AutoPowerOffTime? = null,
        val printSpeed: PrintSpeed? = null,
        private val rawModelID: Int = 0
) {
    // Used by reflective JSON deserialization.
    private constructor() : this(Code.UnknownError, listOf())

    enum class Code(val id: Int) {
        Success(20800),
        CommunicationFailed(20801),
        UnknownError(20899),
    }
}

data class PrinterConfigUpdateResult(
        val code: Code,
        val allLogs: List<Log>
) {
    // Used by reflective JSON deserialization.
    private constructor() : this(Code.UnknownError, listOf())

    enum class Code(val id: Int) {
        Success(20900),
        CommunicationFailed(20901),
        InvalidValue(20902),
        UnknownError(20999),
    }
}
