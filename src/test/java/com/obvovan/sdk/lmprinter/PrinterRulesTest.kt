/*
 * Checks the rules under the printer jobs without Android types: configuration factories and their
 * logs, PD3 header analysis on real temporary files, credential building, JNIUtil JSON round trips
 * with key-renaming adapters, enum id lookups, main-log picking, error-code conversion and summary
 * codes. Only the temporary folder, which is new for each test, and a fixed speed are shared.
 */
package com.obvovan.sdk.lmprinter

import com.obvovan.ptouch.sdk.JNIUtil
import com.obvovan.ptouch.sdk.JNIWrapper
import com.obvovan.ptouch.sdk.PrinterInfo
import com.obvovan.ptouch.sdk.PrinterInfo.ErrorCode.*
import com.obvovan.ptouch.sdk.PtouchDeviceDependedDataHeader
import com.obvovan.ptouch.sdk.RemoveTemplate
import com.obvovan.sdk.lmprinter.PrintError.ErrorCode.*
import com.obvovan.sdk.lmprinter.PrinterModel.RJ_Rugged
import com.obvovan.sdk.lmprinter.printerconfig.AutoPowerOffTime
import com.obvovan.sdk.lmprinter.printerconfig.AutoPowerOffTime.Minutes
import com.obvovan.sdk.lmprinter.printerconfig.PrintSpeed
import com.obvovan.sdk.lmprinter.printerconfig.PrintSpeed.CreateResult as SpeedResult
import com.obvovan.sdk.lmprinter.FileAnalyzer.Error.Code.FileNotFound
import com.obvovan.sdk.lmprinter.GetStatusError.ErrorCode as GS
import com.obvovan.sdk.lmprinter.PrinterConfigRequestResult.Code.Success as Ok
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.util.Date

/** Jobs 16, 20, 21 (no Android types needed) and the rules the printer jobs rest on. */
class PrinterRulesTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * The RJ_Rugged speed at 3 ips, shared by the configuration test and the JSON test.
     */
    private val speed = PrintSpeed(PrintSpeed.Rate.Rate3ips, RJ_Rugged.id)

    @Test fun configurationValues() {
        // For TD_Desk, 30 minutes give an AutoPowerOffTime with both fields set to 30.
        assertEquals(AutoPowerOffTime(30, 30), AutoPowerOffTime.createWithMinutes(PrinterModel.TD_Desk, Minutes(30)).time)
        AutoPowerOffTime.createWithMinutes(RJ_Rugged, Minutes(30)).let {
            // RJ_Rugged rejects this factory, and the result's one log carries the error code's
            // own id.
            assertEquals(AutoPowerOffTime.CreateResult.ErrorCode.UnsupportedFunctionInsteadUseCreateWithMinutesLegacy, it.errorCode)
            assertEquals(listOf(it.errorCode.id), it.allLogs.map { log -> log.id })
        }
        // The middle-speed policy on RJ_Rugged picks the same 3 ips speed.
        assertEquals(speed, PrintSpeed.createWithPolicy(RJ_Rugged, PrintSpeed.Policy.MiddleSpeed).speed)
        PrintSpeed.createWithRate(RJ_Rugged, PrintSpeed.Rate.Rate8ips).let {
            // 8 ips is invalid for RJ_Rugged: the result has no speed, the code InvalidValue, and
            // a single log naming the factory method.
            assertEquals(SpeedResult(null, SpeedResult.ErrorCode.InvalidValue, it.allLogs), it)
            assertEquals("createWithRate", it.allLogs.single().methodName)
        }
    }

    @Test fun analyzePD3() {
        // The header is read from the first line, which gives id 7 and the name Prices, while size
        // and date come from the file itself.
        val f = tmp.newFile("p.pd3").apply { writeText("PD3 7 Prices\ntea;2.50") }
        assertEquals(FileAnalyzer.Result(PtouchDeviceDependedDataHeader(7, "Prices", f.length(), Date(f.lastModified())), FileAnalyzer.Error()),
                FileAnalyzer.analyzePD3(f.path))
        // Appending x names a file that does not exist.
        FileAnalyzer.analyzePD3(f.path + "x").error.let {
            assertEquals(FileNotFound, it.code)
            assertEquals(it.allLogs.single().errorDescription, it.description)
        }
    }

    @Test fun channelCredential() {
        val c = ChannelCredential.printerAdminPassword("pw")
        assertEquals("pw" to ChannelCredential.Type.PrinterAdminPassword, c.password to c.type)
    }

    private fun <T : Any> roundTrip(obj: T, adapter: Map<String, String>, vararg typeArgs: Class<*>): Pair<JSONObject, T> {
        // Serializes with the adapter, then reads the same JSON twice: once as a JSONObject to
        // check keys, and once back into obj's class with typeArgs passed along.
        val json = JNIUtil.JSONSerialize(obj, adapter)
        return JSONObject(json) to JNIUtil.JSONObjectDeserialize(obj.javaClass, arrayOf(*typeArgs), json, adapter)
    }

    @Test fun jniUtilRoundTripsTheCallersShapes() {
        val logs = arrayListOf(Log(Log.Level.Error, "e", 1, "m", "f", 2))
        // The test expects an empty target to leave allLogs out and rawModelID to appear under
        // model.
        val ids = mapOf("allLogs" to "", "rawModelID" to "model")
        roundTrip(SpeedResult(speed, SpeedResult.ErrorCode.Success, logs), ids).let { (json, back) ->
            assertEquals(6, json.getJSONObject("speed").getInt("model"))
            assertFalse(json.has("allLogs"))
            // Logs are not written, so they come back as an empty list.
            assertEquals(SpeedResult(speed, SpeedResult.ErrorCode.Success, arrayListOf()), back)
        }
        val header = PtouchDeviceDependedDataHeader(7, "Prices", 21, Date(1234567))
        // modifiedDate is written as epoch milliseconds under a new name, and allLogs and
        // description are left out.
        val fileIds = mapOf("allLogs" to "", "description" to "", "modifiedDate" to "modifiedDateByEpochMill")
        roundTrip(FileAnalyzer.Result(header, FileAnalyzer.Error(FileNotFound, logs, "d")), fileIds,
                PtouchDeviceDependedDataHeader::class.java).let { (json, back) ->
            assertEquals(1234567L, json.getJSONObject("report").getLong("modifiedDateByEpochMill"))
            // The error read back equals one built from the code alone.
            assertEquals(FileAnalyzer.Result(header, FileAnalyzer.Error(FileNotFound)), back)
        }
        // The -1 field must survive the round trip unchanged.
        val time = AutoPowerOffTime(30, -1)
        roundTrip(PrinterConfigRequestResult(Ok, logs, time, speed, 6), ids).let { (json, back) ->
            assertEquals(6, json.getInt("model"))
            // Logs come back empty, while the times, the speed and model id 6 all survive.
            assertEquals(PrinterConfigRequestResult(Ok, listOf(), time, speed, 6), back)
        }
    }

    @Test fun enumIdsBothWays() {
        // Every printer error code comes back from its own id.
        PrinterInfo.ErrorCode.values().forEach { assertEquals(it, PrinterInfo.ErrorCode.valueFromID(it.id)) }
        // An id that no code has falls back to ERROR_UNKNOWN.
        assertEquals(ERROR_UNKNOWN, PrinterInfo.ErrorCode.valueFromID(12345))
        PrinterModel.entries.forEach { m ->
            val id = JNIWrapper.getIDFromPrinterInfoModel(m.convertPrinterModel())
            assertEquals(m, PrinterStatus(JSONObject().put("model", id).toString()).model)
        }
    }

    @Test fun mainLogIsTheMostSevere() {
        val warning = Log(Log.Level.Warning, "w", 1, "m", "f", 1)
        val error = warning.copy(level = Log.Level.Error)
        // Error is picked over Warning even though it comes second in the list.
        assertEquals(error, Log.pickMainLog(listOf(warning, error)))
    }

    @Test fun printerCodesConvertToV4() {
        val print = mapOf(ERROR_NONE to NoError, ERROR_COMMUNICATION to PrinterStatusErrorCommunicationError,
                ERROR_FILE_NOT_FOUND to FilepathURLError, ERROR_FILE_NOT_SUPPORTED to UnsupportedFileError,
                ERROR_PAGE_OUT_OF_RANGE to PDFPageError, ERROR_TEMPLATE_NOT_FOUND to PrintSettingsError,
                ERROR_INVALID_PARAMETER to PrintSettingsError, ERROR_WRONG_MODEL to PrintSettingsError,
                ERROR_NO_DATA to InvalidArgumentError, ERROR_CANCEL to Canceled, ERROR_UNKNOWN to UnknownError)
        // The map lists every printer code, so a code added without its pairing fails this
        // equality.
        assertEquals(print, PrinterInfo.ErrorCode.values().associateWith { TransferPrinterStatus.parsePrintErrorCode(it) })
        // Status conversion is sampled with one code for each outcome.
        assertEquals(listOf(GS.NoError, GS.PrinterNotFound, GS.UnknownError),
                listOf(ERROR_NONE, ERROR_COMMUNICATION, ERROR_CANCEL).map { TransferPrinterStatus.parseGetStatusErrorCode(it) })
    }

    @Test fun summaryCodes() {
        // The empty case counts as AllFailed, not AllSuccess.
        val cases = listOf(listOf(true, true), listOf(true, false), listOf(false), listOf())
        val expected = listOf("AllSuccess", "PartialSuccess", "AllFailed", "AllFailed")
        assertEquals(expected, cases.map { Transfer.SummaryErrorCode.makeSummaryCode(it) { ok -> ok }.name })
        // The same answers come straight from RemoveTemplate, which shows the by-name hand-over
        // loses nothing.
        assertEquals(expected, cases.map { RemoveTemplate.SummaryErrorCode.makeSummaryCode(it) { ok -> ok }.name })
    }
}
