/*
 * Maps numeric settings-validation issue codes to a severity rank and an English message, built
 * once as an immutable map in a companion object. Lookups go through a single static getter, which
 * returns the rank-and-message pair or null when the code has no entry. Some messages are format
 * templates whose %s slots must be filled before they are shown.
 */
package com.obvovan.sdk.lmprinter.setting

/**
 * Marked internal, so only code in the same module can reach the table. The class holds no
 * instance state and is used only through its companion.
 */
internal class ValidateDescriptionsDictionary {
    companion object {
        /**
         * Keys run from 1 to 35 but skip 14 and 15, so those codes have no message. The number of
         * %s slots differs per entry: code 1 takes two arguments, while codes 2 and 35 take three.
         * If such a message is filled with String.format and given too few arguments, it throws
         * MissingFormatArgumentException. Messages 18 and 21 contain non-breaking spaces, which
         * matters when their text is matched exactly.
         */
        private val descriptionsDictionary = mapOf(
            1 to Pair(ValidatePrintSettingsIssue.Rank.Error, "%s does not support %s. Unable to print."),
            2 to Pair(ValidatePrintSettingsIssue.Rank.Warning, "%s does not support %s in compress. %s will be used instead."),
            3 to Pair(ValidatePrintSettingsIssue.Rank.Warning, "halftoneThreshold is 0. which is out of range. A blank page will be printed."),
            4 to Pair(ValidatePrintSettingsIssue.Rank.Notice, "halftoneThreshold value is very low. Most colors will be printed WHITE. Images may be extremely bright. Colored text may disappear. Default value is 128."),
            5 to Pair(ValidatePrintSettingsIssue.Rank.Notice, "halftoneThreshold value is very high. Most colors will be printed BLACK. Images may be extremely dark. Colored text should be printed. Default value is 128."),
            6 to Pair(ValidatePrintSettingsIssue.Rank.Error, "numCopies is 0. Unable to print."),
            7 to Pair(ValidatePrintSettingsIssue.Rank.Error, "scaleValue is 0 or a negative number. Unable to print."),
            8 to Pair(ValidatePrintSettingsIssue.Rank.Notice, "scaleValue is valid only when scaleMode is BRLMPrintSettingsScaleValue."),
            9 to Pair(ValidatePrintSettingsIssue.Rank.Warning, "autoCutForEachPageCount is 0. It will be ignored."),
            10 to Pair(ValidatePrintSettingsIssue.Rank.Notice, "autoCutForEachPageCount will be ignored because the value is greater than the number of pages that will be printed."),
            11 to Pair(ValidatePrintSettingsIssue.Rank.Notice, "autoCutForEachPageCount is valid only when autocut is YES."),
            12 to Pair(ValidatePrintSettingsIssue.Rank.Error, "%s does not support AutoCut. It will be ignored."),
            13 to Pair(ValidatePrintSettingsIssue.Rank.Error, "%s does not support cutAtEnd. It will be ignored."),
            16 to Pair(ValidatePrintSettingsIssue.Rank.Warning, "%s does not support cutmarkPrint. It will be ignored."),
            17 to Pair(ValidatePrintSettingsIssue.Rank.Warning, "%s does not support %s in resolution. Normal will be used."),
            18 to Pair(ValidatePrintSettingsIssue.Rank.Notice, "qualityPolicy\u00a0is valid only when resolution\u00a0is Normal."),
            19 to Pair(ValidatePrintSettingsIssue.Rank.Warning, "%s does not support halfCut. It will be ignored."),
            20 to Pair(ValidatePrintSettingsIssue.Rank.Warning, "HalfCut will be ignored because AutoCut has priority."),
            21 to Pair(ValidatePrintSettingsIssue.Rank.Notice, "If\u00a0both\u00a0chainPrint and AutoCut are enabled, the last page will be cut at the\u00a0beginning of\u00a0the next print\u00a0or manual feed."),
            22 to Pair(ValidatePrintSettingsIssue.Rank.Warning, "autoCut is disabled for specialTapePrint."),
            23 to Pair(ValidatePrintSettingsIssue.Rank.Warning, "halfCut is disabled for specialTapePrint."),
            24 to Pair(ValidatePrintSettingsIssue.Rank.Warning, "%s does not support peelLabel. It will be ignored."),
            25 to Pair(ValidatePrintSettingsIssue.Rank.Error, "customPaperSize width is too large."),
            26 to Pair(ValidatePrintSettingsIssue.Rank.Error, "customPaper width is too large."),
            27 to Pair(ValidatePrintSettingsIssue.Rank.Notice, "No horizontal margins. hAlignment will be ignored."),
            28 to Pair(ValidatePrintSettingsIssue.Rank.Notice, "halftoneThreshold is valid only when halftone is Threshold."),
            29 to Pair(ValidatePrintSettingsIssue.Rank.Error, "customPaper width must be a multiple of 8."),
            30 to Pair(ValidatePrintSettingsIssue.Rank.Warning, "PrintSpeed %s is deprecated. Use %s instead."),
            31 to Pair(ValidatePrintSettingsIssue.Rank.Warning, "forceStretchPrintableArea must be positive integer"),
            32 to Pair(ValidatePrintSettingsIssue.Rank.Notice, "If you use forceStretchPrintableArea, the bottom part of the document may not be printed."),
            33 to Pair(ValidatePrintSettingsIssue.Rank.Error, "customPaperSize must be created by .bin file."),
            34 to Pair(ValidatePrintSettingsIssue.Rank.Notice, "EndOfPageRetract is valid only when PaperType is PerforatedRoll"),
            35 to Pair(ValidatePrintSettingsIssue.Rank.Warning, "%s does not support Resolution.%s for %s. Normal will be used.")
        )

        /**
         * Get errorCode description
         * @exclude
         */
        @JvmStatic
        fun getErrorRankAndDescriptionMessage(errorCode: Int): Pair<ValidatePrintSettingsIssue.Rank, String>? {
            // This is a plain map lookup, so an unknown code such as 0, 14 or 36 yields null
            // instead of an exception, and callers must handle the null. For code 6 it returns
            // Rank.Error with the numCopies message. Each call returns the same immutable Pair.
            return descriptionsDictionary[errorCode]
        }
    }
}
