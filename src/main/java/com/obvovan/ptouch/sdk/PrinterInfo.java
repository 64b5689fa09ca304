/*
 * A plain settings holder: every field is public except localName, which goes through its getter
 * and setter.
 */
package com.obvovan.ptouch.sdk;

/**
 * The printer layer's settings: the model, the port and its address, and the print options.
 */
public class PrinterInfo {
    /** Mirrors com.obvovan.sdk.lmprinter.PrinterModel, name for name. */
    public enum Model {
        /**
         * Same order as PrinterModel, so ordinal plus one equals that enum's id: RJ_Rugged has
         * ordinal 5 here and id 6 there.
         */
        MW_Pocket, PJ_Page, PT_Compact, QL_Basic, QL_Network, RJ_Rugged, RJ_RuggedWide, TD_Desk
    }

    public enum Port {
        USB, NET, BLUETOOTH, BLE
    }

    /** The printer layer's numeric error codes. */
    public enum ErrorCode {
        ERROR_NONE(0),
        ERROR_COMMUNICATION(1),
        ERROR_FILE_NOT_FOUND(2),
        ERROR_FILE_NOT_SUPPORTED(3),
        ERROR_PAGE_OUT_OF_RANGE(4),
        ERROR_TEMPLATE_NOT_FOUND(5),
        ERROR_INVALID_PARAMETER(6),
        ERROR_WRONG_MODEL(7),
        ERROR_NO_DATA(8),
        ERROR_CANCEL(9),
        ERROR_UNKNOWN(99);

        private final int id;

        ErrorCode(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /** An id no code has gives ERROR_UNKNOWN. */
        public static ErrorCode valueFromID(int id) {
            // Searches values() in order: valueFromID(5) gives ERROR_TEMPLATE_NOT_FOUND, and an
            // unlisted 42 falls through to ERROR_UNKNOWN.
            for (ErrorCode code : values()) {
                if (code.id == id) {
                    return code;
                }
            }
            return ERROR_UNKNOWN;
        }
    }

    /** The model the host prints for; null until set. */
    public Model printerModel;
    /**
     * Has no default and stays null until a caller picks a port.
     */
    public Port port;
    public String ipAddress = "";
    public String macAddress = "";
    private String localName = "";
    /**
     * By default, one copy and no peeling.
     */
    public int numberOfCopies = 1;
    public boolean peelMode = false;

    public String getLocalName() {
        return localName;
    }

    /** The BLE printer's advertised name. */
    public void setLocalName(String localName) {
        this.localName = localName;
    }
}
