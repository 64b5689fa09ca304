/*
 * Template print settings made of an immutable printer model and a mutable numCopies, which starts
 * at 0.
 */
package com.obvovan.sdk.lmprinter.setting

import com.obvovan.sdk.lmprinter.PrinterModel

class PTTemplatePrintSettings(
    override val printerModel: PrinterModel
): ITemplatePrintSettings {

    override var numCopies: Int = 0

    /**
     * Copies numCopies into a new instance for the given model, so the original keeps its own
     * model.
     */
    fun copyWithPrinterModel(printerModel: PrinterModel): PTTemplatePrintSettings {
        val newTemplateSetting = PTTemplatePrintSettings(
            printerModel = printerModel
        )

        newTemplateSetting.numCopies = this.numCopies

        return newTemplateSetting
    }

}
