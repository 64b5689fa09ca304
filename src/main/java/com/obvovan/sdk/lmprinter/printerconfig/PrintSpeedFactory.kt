/*
 * Sends a print speed request to native code as JSON and builds a PrintSpeed.CreateResult from the
 * reply. Logging is pointed at a fresh list before the call. The policy and rate ids go out with
 * the absent one as null. The reply's speed and errorCode are then paired with the collected logs.
 */
package com.obvovan.sdk.lmprinter.printerconfig

import com.obvovan.ptouch.sdk.JNIUtil
import com.obvovan.ptouch.sdk.JNIWrapper
import com.obvovan.ptouch.sdk.Logging
import com.obvovan.sdk.lmprinter.Log
import com.obvovan.sdk.lmprinter.PrinterModel
import com.obvovan.sdk.lmprinter.convertPrinterModel

import org.json.JSONException

internal class PrintSpeedFactory {


    companion object {


        /**
         * Same setup as in AutoPowerOffTimeFactory: a session named after the caller, whose
         * callback appends each log to allLogs.
         */
        private fun setNewGlobalLogging(callerMethodName: String, allLogs: MutableList<Log>) {
            Logging.setNewGlobalLogging(callerMethodName) { logLevel -> logLevel }
            Logging.addCallback { log -> allLogs.add(log) }
        }


        
        @JvmStatic
        @Throws(JSONException::class)
        fun create(model: PrinterModel, policy: PrintSpeed.Policy?, rate: PrintSpeed.Rate?, methodName: String): PrintSpeed.CreateResult {
            val allLogs = arrayListOf<Log>()
            // Runs before the native call, so that its logs are captured.
            setNewGlobalLogging(methodName, allLogs)

            val resultJSONString: String? = JNIWrapper.createPrintSpeedJNI(JNIUtil.JSONSerialize(mapOf(
                    "model" to JNIWrapper.getIDFromPrinterInfoModel(model.convertPrinterModel()),
                    "policy" to policy?.id,
                    "rate" to rate?.id
            ), null))
            // Besides naming allLogs, the map pairs rawModelID with the model key, which is how
            // the private model id gets its value.
            val resultObject = JNIUtil.JSONObjectDeserialize(PrintSpeed.CreateResult::class.java, null, resultJSONString, mapOf(
                    "allLogs" to "",
                    "rawModelID" to "model"
            ))

            // Only speed and errorCode are taken from the reply. The logs come from the local
            // list.
            return PrintSpeed.CreateResult(speed = resultObject.speed, errorCode = resultObject.errorCode, allLogs = allLogs)
        }


    }


}
