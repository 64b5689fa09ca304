/*
 * Serves only as a namespace for Callback; the private constructor blocks instances.
 */
package com.obvovan.ptouch.sdk

class ProgressTask private constructor() {
    /** progress is a percentage of the item named by key. */
    fun interface Callback {
        fun onProgress(key: String, progress: Int)
    }
}
