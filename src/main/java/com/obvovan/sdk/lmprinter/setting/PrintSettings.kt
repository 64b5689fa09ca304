/*
 * Holds the model, fixed at construction, and a copy count that starts at one.
 */
package com.obvovan.sdk.lmprinter.setting

import com.obvovan.sdk.lmprinter.PrinterModel

/** Settings for printing images, PDF pages and image closures on the given model. */
class PrintSettings(
    val printerModel: PrinterModel
) {
    var numCopies: Int = 1
}
