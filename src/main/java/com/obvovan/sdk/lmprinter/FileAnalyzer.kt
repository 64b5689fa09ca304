/*
 * Analyzes a PD3 file through a native call that returns its result as JSON. That JSON is
 * deserialized into a header report and an error code. Logging is set up and a callback is
 * registered before the native call, so every log it emits lands in allLogs. Afterwards the first
 * log's error description becomes the returned Error's description.
 */
package com.obvovan.sdk.lmprinter

import com.obvovan.ptouch.sdk.JNIUtil
import com.obvovan.ptouch.sdk.JNIWrapper
import com.obvovan.ptouch.sdk.Logging
import com.obvovan.ptouch.sdk.PtouchDeviceDependedDataHeader
import org.json.JSONException

class FileAnalyzer {

    data class Result<T> (
            val report: T? = null,
            val error: Error = Error()
    )

    data class Error (
            val code: Code = Code.NoError,
            val allLogs: List<Log> = listOf(),
            val description: String = ""
    ) {
        companion object {
            const val ErrorCodeBaseID = 40000
        }

        enum class Code(val id: Int) {
            NoError(ErrorCodeBaseID),
            FileNotFound(ErrorCodeBaseID + 1),
            FileFormatIncorrectly(ErrorCodeBaseID + 2),
            UnknownError(ErrorCodeBaseID + 99)
        }
    }

    companion object {
        @JvmStatic
        @Throws(JSONException::class)
        fun analyzePD3(filePath: String): Result<PtouchDeviceDependedDataHeader> {
            val allLogs = ArrayList<Log>()

            // The level lambda returns its input unchanged.
            Logging.setNewGlobalLogging(Logging.getCurrentMethodName()) { level: Int ->
                level
            }

            // This callback has to be registered before the native call, or the logs from that
            // call would not be collected.
            Logging.addCallback { log ->
                allLogs.add(log)
            }

            val resultJSONString = JNIWrapper.FileAnalyzerAnalyzePD3JNI(filePath)

            var errorDescription = ""

            // PtouchDeviceDependedDataHeader is supplied as the type argument for the generic
            // Result.
            val resultObject = JNIUtil.JSONObjectDeserialize(
                    Result::class.java,
                    arrayOf(PtouchDeviceDependedDataHeader::class.java),
                    resultJSONString,
                    hashMapOf(Pair("allLogs", ""),Pair("description", ""),Pair("modifiedDate", "modifiedDateByEpochMill")))

            // Only the first collected log is checked, so the description stays empty when there
            // are no logs or that log has no errorDescription.
            val headError = allLogs.firstOrNull()
            if (headError != null) {
                headError.errorDescription?.apply { errorDescription = this }
            }

            // Only the code is taken from the deserialized error, while the logs and description
            // come from what was collected here.
            return FileAnalyzer.Result(resultObject.report as PtouchDeviceDependedDataHeader?,
                    FileAnalyzer.Error(resultObject.error.code, allLogs, errorDescription))
        }
    }
}
