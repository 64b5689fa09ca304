/*
 * Template print settings expose a model fixed per instance and a copy count that callers may
 * change.
 */
package com.obvovan.sdk.lmprinter.setting

import com.obvovan.sdk.lmprinter.PrinterModel

/** What every series' template settings share. */
interface ITemplatePrintSettings {
    val printerModel: PrinterModel
    var numCopies: Int
}
