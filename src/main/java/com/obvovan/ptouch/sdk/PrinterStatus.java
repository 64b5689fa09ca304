/*
 * Wraps one mutable ErrorCode, set at construction and open to change afterwards.
 */
package com.obvovan.ptouch.sdk;

/** The outcome of one printer operation. */
public class PrinterStatus {
    public PrinterInfo.ErrorCode errorCode;

    public PrinterStatus(PrinterInfo.ErrorCode errorCode) {
        this.errorCode = errorCode;
    }
}
