package com.obvovan.sdk.lmprinter

import com.obvovan.ptouch.sdk.PrinterInfo

/** PrinterInfo.Model mirrors PrinterModel name for name. */
fun PrinterModel.convertPrinterModel(): PrinterInfo.Model = PrinterInfo.Model.valueOf(name)
