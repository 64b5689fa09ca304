/*
 * Builds a print speed setting for a printer model, from either a speed policy or an exact rate,
 * through PrintSpeedFactory. Each entry point sends exactly one of policy or rate and leaves the
 * other as null. The result carries the speed or null, an ErrorCode and the logs from the call.
 */
package com.obvovan.sdk.lmprinter.printerconfig

import com.obvovan.ptouch.sdk.Logging
import com.obvovan.sdk.lmprinter.Log
import com.obvovan.sdk.lmprinter.PrinterModel

import java.util.ArrayList

import org.json.JSONException

/**
 * rate is public while rawModelID is private. The factory's deserialization map ties rawModelID to
 * the reply's model key.
 */
public data class PrintSpeed(
        public val rate: Rate,
        private val rawModelID: Int
) {

    // Used by reflective JSON deserialization.
    private constructor() : this(Rate.Rate1ips, 0)

    public companion object {
        
        @JvmStatic
        @Throws(JSONException::class)
        public fun createWithPolicy(model: PrinterModel, policy: PrintSpeed.Policy): PrintSpeed.CreateResult {
            // Policy path: rate is sent as null.
            return PrintSpeedFactory.create(
                model = model,
                policy = policy,
                rate = null,
                methodName = Logging.getCurrentMethodName()
            )
        }

        
        @JvmStatic
        @Throws(JSONException::class)
        public fun createWithRate(model: PrinterModel, rate: PrintSpeed.Rate): PrintSpeed.CreateResult {
            // Rate path: policy is sent as null.
            return PrintSpeedFactory.create(
                model = model,
                policy = null,
                rate = rate,
                methodName = Logging.getCurrentMethodName()
            )
        }

    }


    
    /**
     * Relative speed choice. Its id, 0 to 2, is the value placed in the native request.
     */
    public enum class Policy(public val id: Int) {
        AsFastAsPossible(0),
        MiddleSpeed(1),
        AsSlowAsPossible(2);
    }


    /**
     * Exact rate in inches per second. Each id equals the number in its name, so Rate5ips sends 5.
     */
    public enum class Rate(public val id: Int) {
        Rate1ips(1),
        Rate2ips(2),
        Rate3ips(3),
        Rate4ips(4),
        Rate5ips(5),
        Rate6ips(6),
        Rate7ips(7),
        Rate8ips(8);
    }


    public data class CreateResult(
        public val speed: PrintSpeed?,
        public val errorCode: ErrorCode,
        public val allLogs: ArrayList<Log>
    ) {

        // Used by reflective JSON deserialization.
        private constructor() : this(null, ErrorCode.Success, arrayListOf())

        /**
         * Ids count up from the base: Success is 20700, Unsupported is 20701 and InvalidValue is
         * 20702.
         */
        public enum class ErrorCode(public val id: Int) {
            Success(ErrorCodeBaseID),
            Unsupported(ErrorCodeBaseID + 1),
            InvalidValue(ErrorCodeBaseID + 2);
        }

        public companion object {
            public const val ErrorCodeBaseID: Int = 20700
        }

    }

}
