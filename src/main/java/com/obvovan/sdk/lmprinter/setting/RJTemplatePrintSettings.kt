/*
 * Template print settings for one printer model, with a mutable copy count (default 0) and a
 * peelLabel flag (default false).
 */
package com.obvovan.sdk.lmprinter.setting

import com.obvovan.sdk.lmprinter.PrinterModel

class RJTemplatePrintSettings(
    override val printerModel: PrinterModel
): ITemplatePrintSettings {

    override var numCopies: Int = 0
    var peelLabel: Boolean = false

    /**
     * Copies both numCopies and peelLabel into the new instance. Any field added later must be
     * copied here too, or it resets to its default.
     */
    fun copyWithPrinterModel(printerModel: PrinterModel): RJTemplatePrintSettings {
        val newTemplateSetting = RJTemplatePrintSettings(
            printerModel = printerModel
        )

        newTemplateSetting.numCopies = this.numCopies
        newTemplateSetting.peelLabel = this.peelLabel

        return newTemplateSetting
    }

}
