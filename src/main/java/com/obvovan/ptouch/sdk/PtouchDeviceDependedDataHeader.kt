package com.obvovan.ptouch.sdk

import java.util.Date

/** The header of a PD3 data file (a database the printer keeps). */
data class PtouchDeviceDependedDataHeader(
        val dataId: Int,
        val name: String,
        val size: Long,
        val modifiedDate: Date
) {
    // Used by reflective JSON deserialization.
    private constructor() : this(0, "", 0, Date(0))
}
