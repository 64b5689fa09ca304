/*
 * Only namespaces the Rank enum; the private constructor allows no instances.
 */
package com.obvovan.sdk.lmprinter.setting

class ValidatePrintSettingsIssue private constructor() {
    /** Ordered from the most severe. */
    enum class Rank {
        Error,
        Warning,
        Notice,
    }
}
