/*
 * Serves only as a namespace for the transfer progress callback, which is generic in its key type.
 */
package com.obvovan.sdk.lmprinter

class PrinterDriver private constructor() {
    fun interface TransferProgressCallback<T> {
        fun onProgress(key: T, progress: Int)
    }
}
