/*
 * Ids run from 1 to 8 in declaration order, so each id is its ordinal plus one.
 */
package com.obvovan.sdk.lmprinter

/**
 * The supported models, by series (the prefix). The id is the model's number in the printer's status.
 */
enum class PrinterModel(val id: Int) {
    MW_Pocket(1),
    PJ_Page(2),
    PT_Compact(3),
    QL_Basic(4),
    QL_Network(5),
    RJ_Rugged(6),
    RJ_RuggedWide(7),
    TD_Desk(8),
}
