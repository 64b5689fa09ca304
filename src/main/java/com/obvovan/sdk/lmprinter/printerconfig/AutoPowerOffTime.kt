/*
 * Builds auto power-off settings for a printer model through AutoPowerOffTimeFactory and returns
 * the outcome as a CreateResult. A caller passes either one Minutes value or a separate pair for
 * power and battery; each entry point sends one style and leaves the other as null. The result
 * carries the built time or null, an ErrorCode, and the logs collected during the call.
 */
package com.obvovan.sdk.lmprinter.printerconfig

import com.obvovan.ptouch.sdk.Logging
import com.obvovan.sdk.lmprinter.Log
import com.obvovan.sdk.lmprinter.PrinterModel

import java.util.ArrayList

import org.json.JSONException

/**
 * Minutes before powering off, held as separate values for mains power and for battery.
 */
public data class AutoPowerOffTime(
        public val minutesOnPower: Int,
        public val minutesOnBattery: Int
) {

    // Used by reflective JSON deserialization.
    private constructor() : this(0, 0)

    public companion object {
        
        @JvmStatic
        @Throws(JSONException::class)
        public fun createWithMinutes(model: PrinterModel, minutes: AutoPowerOffTime.Minutes): AutoPowerOffTime.CreateResult {
            // Single-value path: the power and battery arguments are sent as null, so only minutes
            // reaches the native request.
            return AutoPowerOffTimeFactory.create(
                model = model,
                minutes = minutes,
                minutesOnPower = null,
                minutesOnBattery = null,
                methodName = Logging.getCurrentMethodName()
            )
        }

        
        @JvmStatic
        @Throws(JSONException::class)
        public fun createWithMinutesLegacy(
                model: PrinterModel,
                minutesOnPower: AutoPowerOffTime.Minutes,
                minutesOnBattery: AutoPowerOffTime.Minutes
        ): AutoPowerOffTime.CreateResult {
            // Mirror of createWithMinutes: minutes is sent as null, and the separate power and
            // battery values are sent instead.
            return AutoPowerOffTimeFactory.create(
                model = model,
                minutes = null,
                minutesOnPower = minutesOnPower,
                minutesOnBattery = minutesOnBattery,
                methodName = Logging.getCurrentMethodName()
            )
        }

    }


    /**
     * Wraps a raw minute count. The named constants use 0, -1 and -99 for NeverPowerOff,
     * KeepCurrent and Invalid.
     */
    public data class Minutes(
        public val minutes: Int
    ) {

        public companion object {
            @JvmStatic
            public val NeverPowerOff = Minutes(0)
            @JvmStatic
            public val KeepCurrent = Minutes(-1)
            @JvmStatic
            public val Invalid = Minutes(-99)
        }

    }


    /**
     * time is null when nothing was built. allLogs is filled by the factory from its own callback,
     * not read from the native reply.
     */
    public data class CreateResult(
        public val time: AutoPowerOffTime?,
        public val errorCode: ErrorCode,
        public val allLogs: ArrayList<Log>
    ) {

        // Used by reflective JSON deserialization.
        private constructor() : this(null, ErrorCode.Success, arrayListOf())

        /**
         * Each id is ErrorCodeBaseID plus the entry's offset. For example, InvalidValue is 20600 +
         * 4 = 20604, which keeps these ids apart from PrintSpeed's range starting at 20700.
         */
        public enum class ErrorCode(public val id: Int) {
            Success(ErrorCodeBaseID),
            Unsupported(ErrorCodeBaseID + 1),
            UnsupportedFunctionInsteadUseCreateWithMinutes(ErrorCodeBaseID + 2),
            UnsupportedFunctionInsteadUseCreateWithMinutesLegacy(ErrorCodeBaseID + 3),
            InvalidValue(ErrorCodeBaseID + 4);
        }

        public companion object {
            public const val ErrorCodeBaseID: Int = 20600
        }

    }

}
