package com.obvovan.ptouch.sdk

/** A template stored on the printer under key. */
data class PtouchTemplateInfo(val key: Int, val fileName: String, val fileSize: Long)
