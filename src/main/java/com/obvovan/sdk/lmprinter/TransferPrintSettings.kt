/*
 * Copies settings from this layer into the printer layer's PrinterInfo, overwriting the fields it
 * sets. transferSettings writes the model, converted by name, and the copy count.
 * transferTemplateSettings writes the copy count and, for RJ and TD template settings, the peel
 * mode.
 */
package com.obvovan.sdk.lmprinter

import com.obvovan.ptouch.sdk.PrinterInfo
import com.obvovan.sdk.lmprinter.setting.ITemplatePrintSettings
import com.obvovan.sdk.lmprinter.setting.PrintSettings
import com.obvovan.sdk.lmprinter.setting.RJTemplatePrintSettings
import com.obvovan.sdk.lmprinter.setting.TDTemplatePrintSettings

/** The settings every model shares, taken from the caller's settings. */
class GeneralPrintSettings(settings: PrintSettings) {
    val printerModel: PrinterModel = settings.printerModel
    val numCopies: Int = settings.numCopies
}

/** Writes this layer's settings into the printer layer's PrinterInfo. */
class TransferPrintSettings private constructor() {
    companion object {
        fun transferTemplateSettings(settings: ITemplatePrintSettings, printerInfo: PrinterInfo) {
            printerInfo.numberOfCopies = settings.numCopies
            // Any other ITemplatePrintSettings kind matches no branch, so peelMode keeps whatever
            // PrinterInfo already had.
            when (settings) {
                is RJTemplatePrintSettings -> printerInfo.peelMode = settings.peelLabel
                is TDTemplatePrintSettings -> printerInfo.peelMode = settings.peelLabel
            }
        }

        @JvmStatic
        fun transferSettings(settings: GeneralPrintSettings, printerInfo: PrinterInfo) {
            printerInfo.printerModel = settings.printerModel.convertPrinterModel()
            printerInfo.numberOfCopies = settings.numCopies
        }
    }
}
