/*
 * Parses the status JSON once, on construction, into the PrinterModel entry whose id equals the
 * numeric model field.
 */
package com.obvovan.sdk.lmprinter

import org.json.JSONObject

/**
 * The printer's status read from its JSON ({"model": id}). Bad JSON or an unknown model id throws.
 */
class PrinterStatus(json: String) {
    val model: PrinterModel = JSONObject(json).getInt("model").let { id -> PrinterModel.entries.first { it.id == id } }

    override fun toString() = "PrinterStatus(model=$model)"
}
