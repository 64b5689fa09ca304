/*
 * Sends an auto power-off request to native code as JSON and turns the JSON reply into a
 * CreateResult. A fresh log list is hooked into global logging first. The model id and minute
 * values are then serialized, with absent values as null. The reply's time and errorCode are
 * finally combined with the collected logs.
 */
package com.obvovan.sdk.lmprinter.printerconfig

import com.obvovan.ptouch.sdk.JNIUtil
import com.obvovan.ptouch.sdk.JNIWrapper
import com.obvovan.ptouch.sdk.Logging
import com.obvovan.sdk.lmprinter.Log
import com.obvovan.sdk.lmprinter.PrinterModel
import com.obvovan.sdk.lmprinter.convertPrinterModel

import org.json.JSONException

internal class AutoPowerOffTimeFactory {


    companion object {


        /**
         * Starts a logging session named after the caller and registers a callback that appends
         * each log to allLogs. The level mapper returns every level unchanged.
         */
        private fun setNewGlobalLogging(callerMethodName: String, allLogs: MutableList<Log>) {
            Logging.setNewGlobalLogging(callerMethodName) { logLevel -> logLevel }
            Logging.addCallback { log -> allLogs.add(log) }
        }


        
        @JvmStatic
        @Throws(JSONException::class)
        fun create(model: PrinterModel, minutes: AutoPowerOffTime.Minutes?, minutesOnPower: AutoPowerOffTime.Minutes?, minutesOnBattery: AutoPowerOffTime.Minutes?, methodName: String): AutoPowerOffTime.CreateResult {
            val allLogs = arrayListOf<Log>()
            // Runs before the native call, so that logs produced during it land in allLogs.
            setNewGlobalLogging(methodName, allLogs)

            // The model is converted to its printer-info id. A null Minutes argument becomes a
            // null value under its key.
            val resultJSONString: String? = JNIWrapper.createAutoPowerOffTimeJNI(JNIUtil.JSONSerialize(mapOf(
                    "model" to JNIWrapper.getIDFromPrinterInfoModel(model.convertPrinterModel()),
                    "minutes" to minutes?.minutes,
                    "minutesOnPower" to minutesOnPower?.minutes,
                    "minutesOnBattery" to minutesOnBattery?.minutes
            ), null))
            // The extra map names allLogs, whose deserialized value is discarded below.
            val resultObject = JNIUtil.JSONObjectDeserialize(AutoPowerOffTime.CreateResult::class.java, null, resultJSONString, mapOf(
                    "allLogs" to ""
            ))

            // A new result is built so that allLogs is the locally collected list rather than
            // anything taken from the JSON.
            return AutoPowerOffTime.CreateResult(time = resultObject.time, errorCode = resultObject.errorCode, allLogs = allLogs)
        }


    }


}
