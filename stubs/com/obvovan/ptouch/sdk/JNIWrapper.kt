// Stand-in for the SDK's native library (the JNI side of com.obvovan.ptouch.sdk): builds the
// auto power-off time and print speed for a model from the JSON it is given, analyses PD3 files,
// and gives model ids. Written in Kotlin, it does the work in-process.
package com.obvovan.ptouch.sdk

import com.obvovan.sdk.lmprinter.FileAnalyzer
import com.obvovan.sdk.lmprinter.Log
import com.obvovan.sdk.lmprinter.PrinterModel
import com.obvovan.sdk.lmprinter.PrinterModel.*
import com.obvovan.sdk.lmprinter.printerconfig.AutoPowerOffTime.CreateResult.ErrorCode as PowerOff
import com.obvovan.sdk.lmprinter.printerconfig.PrintSpeed.CreateResult.ErrorCode as Speed
import org.json.JSONObject
import java.io.File
import java.util.Date

object JNIWrapper {
    private const val NONE = 0
    private const val SINGLE = 1 // one time for both power sources (createWithMinutes)
    private const val LEGACY = 2 // a time on power and one on battery (createWithMinutesLegacy)
    private const val KEEP_CURRENT = -1
    private const val NEVER = 0
    private const val INVALID = -99

    /** What a model accepts: its power-off form and longest time, and its print rates (ips, ascending). */
    private class Spec(val powerOff: Int, val maxMinutes: Int, val rates: List<Int>)

    private val specs = mapOf(
            MW_Pocket to Spec(LEGACY, 60, listOf(1, 2)),
            PJ_Page to Spec(LEGACY, 30, listOf()),
            PT_Compact to Spec(NONE, 0, listOf(1, 2)),
            QL_Basic to Spec(NONE, 0, listOf(3, 4, 5)),
            QL_Network to Spec(SINGLE, 120, listOf(3, 4, 5, 6)),
            RJ_Rugged to Spec(LEGACY, 60, listOf(2, 3, 4, 5)),
            RJ_RuggedWide to Spec(SINGLE, 60, listOf(2, 3, 4, 5, 6)),
            TD_Desk to Spec(SINGLE, 120, listOf(4, 5, 6, 8)),
    ).mapKeys { it.key.id }

    @JvmStatic
    fun getIDFromPrinterInfoModel(model: PrinterInfo.Model): Int = PrinterModel.valueOf(model.name).id

    private fun error(message: String, id: Int) {
        Logging.sendLogWithLevelV4(Log.Level.Error, message, id, Logging.getCurrentFileName(), Logging.getCurrentLine())
    }

    /** In: {model, minutes} or {model, minutesOnPower, minutesOnBattery}. Out: {time, errorCode}. */
    @JvmStatic
    fun createAutoPowerOffTimeJNI(json: String): String {
        val order = JSONObject(json)
        val spec = specs[order.getInt("model")]
        val single = !order.isNull("minutes")
        val values = if (single) listOf(order.getInt("minutes"))
        else listOf("minutesOnPower", "minutesOnBattery").map { order.optInt(it, INVALID) }
        val code = when {
            spec == null || spec.powerOff == NONE -> PowerOff.Unsupported
            single && spec.powerOff == LEGACY -> PowerOff.UnsupportedFunctionInsteadUseCreateWithMinutesLegacy
            !single && spec.powerOff == SINGLE -> PowerOff.UnsupportedFunctionInsteadUseCreateWithMinutes
            values.any { it != NEVER && it != KEEP_CURRENT && it !in 1..spec.maxMinutes } -> PowerOff.InvalidValue
            else -> PowerOff.Success
        }
        if (code != PowerOff.Success) {
            error("Auto power-off time $values is not accepted by model ${order.getInt("model")}: $code.", code.id)
        }
        val time = if (code != PowerOff.Success) JSONObject.NULL
        else JSONObject().put("minutesOnPower", values.first()).put("minutesOnBattery", values.last())
        return JSONObject().put("time", time).put("errorCode", code.id).toString()
    }

    /**
     * In: {model, policy} or {model, rate}. Out: {speed: {rate, model}, errorCode}. A policy picks
     * among the model's rates: the fastest, the middle one (the slower of two middles), the slowest.
     */
    @JvmStatic
    fun createPrintSpeedJNI(json: String): String {
        val order = JSONObject(json)
        val model = order.getInt("model")
        val rates = specs[model]?.rates.orEmpty()
        val rate = when {
            rates.isEmpty() -> null
            !order.isNull("rate") -> order.getInt("rate").takeIf { it in rates }
            else -> when (order.optInt("policy", -1)) {
                0 -> rates.last()
                1 -> rates[(rates.size - 1) / 2]
                2 -> rates.first()
                else -> null
            }
        }
        val code = if (rates.isEmpty()) Speed.Unsupported else if (rate == null) Speed.InvalidValue else Speed.Success
        if (code != Speed.Success) {
            error("Print speed $json is not accepted by model $model (rates $rates): $code.", code.id)
        }
        val speed = rate?.let { JSONObject().put("rate", it).put("model", model) } ?: JSONObject.NULL
        return JSONObject().put("speed", speed).put("errorCode", code.id).toString()
    }

    /** Out: {report: header or null, error: {code}}; the header's date goes as modifiedDateByEpochMill. */
    @JvmStatic
    fun FileAnalyzerAnalyzePD3JNI(filePath: String): String {
        val file = File(filePath)
        val header = if (file.isFile) readPD3(file) else null
        val code = when {
            !file.isFile -> FileAnalyzer.Error.Code.FileNotFound
            header == null -> FileAnalyzer.Error.Code.FileFormatIncorrectly
            else -> FileAnalyzer.Error.Code.NoError
        }
        if (code != FileAnalyzer.Error.Code.NoError) error("$filePath: $code.", code.id)
        return JNIUtil.JSONSerialize(mapOf("report" to header, "error" to mapOf("code" to code)),
                mapOf("modifiedDate" to "modifiedDateByEpochMill"))
    }

    /**
     * A PD3 file's first line is "PD3 <data id> <name>"; the header adds the file's size and its
     * last-modified time. Any other first line gives null.
     */
    internal fun readPD3(file: File): PtouchDeviceDependedDataHeader? {
        val parts = file.bufferedReader().use { it.readLine() }?.split(' ', limit = 3) ?: return null
        val id = parts.getOrNull(1)?.toIntOrNull()
        return if (parts[0] == "PD3" && id != null && parts.size == 3)
            PtouchDeviceDependedDataHeader(id, parts[2], file.length(), Date(file.lastModified())) else null
    }
}
