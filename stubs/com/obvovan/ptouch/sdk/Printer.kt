// Stand-in for com.obvovan.ptouch.sdk.Printer, the driver of a label printer (a device): a plain
// in-memory printer. Its model is the system property printer.model (a PrinterModel name, default
// RJ_Rugged), its serial number <series>-<model id>. It answers only once a port and its address
// are set; what it prints it records, what it is sent it keeps.
package com.obvovan.ptouch.sdk

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.util.Pair
import com.obvovan.ptouch.sdk.PrinterInfo.ErrorCode.*
import com.obvovan.sdk.lmprinter.Log
import com.obvovan.sdk.lmprinter.PrinterConfigRequestResult
import com.obvovan.sdk.lmprinter.PrinterConfigUpdateResult
import com.obvovan.sdk.lmprinter.Transfer
import org.apache.pdfbox.Loader
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.util.TreeMap
import z7.a_2

class Printer {
    enum class RequestPrinterInfoResult { SUCCESS, CONNECTIONERROR, UNSUPPORT, UNKNOWN }

    companion object {
        @Volatile
        private var result = PrinterStatus(ERROR_NONE)

        /** The outcome of the most recent printer operation. */
        @JvmStatic
        fun getResult(): PrinterStatus = result
    }

    /** A template file is "TPL" then one "name=text" line per object; objects are indexed from 0. */
    private class Template(val info: PtouchTemplateInfo, val objects: LinkedHashMap<String, String>)

    private val model = PrinterInfo.Model.valueOf(System.getProperty("printer.model", "RJ_Rugged"))
    private val modelId = JNIWrapper.getIDFromPrinterInfoModel(model)
    private val series = model.name.substringBefore('_')
    private val serial = "$series-$modelId"
    private val mobile = series in setOf("MW", "PJ", "RJ") // has a battery and Bluetooth
    private var info = PrinterInfo()
    private var bluetooth: BluetoothAdapter? = null
    private var usb: UsbDevice? = null
    private var open = false
    @Volatile
    private var canceled = false
    private val printed = ArrayList<String>()
    private val templates = TreeMap<Int, Template>()
    private var nextKey = 1
    private var job: Pair<Int, Template>? = null
    private val headers = ArrayList<PtouchDeviceDependedDataHeader>()
    private val kept = ArrayList<String>()
    private val versions = linkedMapOf("main" to "1.0", "bluetooth" to "1.0", "media" to "1.0")
    private var bootMode = 0
    private var powerOff = listOf(0, 0) // minutes on power, on battery; 0 never powers off
    private var rate: Int? = null

    /** Sets the result; a failure is logged with its numeric code. */
    private fun status(code: PrinterInfo.ErrorCode, message: String = "", level: Log.Level = Log.Level.Error): PrinterStatus {
        if (code != ERROR_NONE) Logging.sendLog(level, code.id, message)
        return PrinterStatus(code).also { result = it }
    }

    private fun connect(): Boolean {
        val up = when (info.port) {
            PrinterInfo.Port.NET -> !info.ipAddress.isNullOrEmpty()
            PrinterInfo.Port.BLUETOOTH -> !info.macAddress.isNullOrEmpty() && bluetooth != null
            PrinterInfo.Port.BLE -> !info.localName.isNullOrEmpty() && bluetooth != null
            PrinterInfo.Port.USB -> usb != null
            null -> false
        }
        status(if (up) ERROR_NONE else ERROR_COMMUNICATION, "No printer answers on port ${info.port}.")
        return up
    }

    /** Draws every page first (a page that fails stops the job before printing), then prints the copies. */
    private fun print(copies: Int, pages: () -> List<String>?): PrinterStatus {
        if (!connect()) return result
        if (copies < 1) return status(ERROR_INVALID_PARAMETER, "numberOfCopies is $copies.")
        canceled = false
        val drawn = pages() ?: return result
        repeat(copies) { copy ->
            for (page in drawn) {
                if (canceled) return status(ERROR_CANCEL, "Canceled before copy ${copy + 1} of \"$page\".")
                printed.add(page)
            }
        }
        return status(ERROR_NONE)
    }

    private fun file(path: String?): File? =
            File(path ?: "").takeIf { it.isFile } ?: null.also { status(ERROR_FILE_NOT_FOUND, "File \"$path\" is not found.") }

    private fun image(path: String?): String? = file(path)?.let { f ->
        BitmapFactory.decodeFile(f.path)?.let { "${f.name} ${it.width}x${it.height}" }
                ?: null.also { status(ERROR_FILE_NOT_SUPPORTED, "\"$path\" is not an image.") }
    }

    private fun pdfPages(path: String?): Int? = file(path)?.let { f ->
        try {
            Loader.loadPDF(f).use { it.numberOfPages }
        } catch (e: IOException) {
            null.also { status(ERROR_FILE_NOT_SUPPORTED, "\"$path\" is not a PDF: ${e.message}") }
        }
    }

    fun getPrinterInfo(): PrinterInfo = info

    /** Accepts settings with at least one copy, for this printer's model or no model. */
    fun setPrinterInfo(printerInfo: PrinterInfo): Boolean {
        val code = when {
            printerInfo.numberOfCopies < 1 -> ERROR_INVALID_PARAMETER
            printerInfo.printerModel != null && printerInfo.printerModel != model -> ERROR_WRONG_MODEL
            else -> ERROR_NONE
        }
        if (code == ERROR_NONE) info = printerInfo
        return status(code, "Settings for ${printerInfo.printerModel} with ${printerInfo.numberOfCopies} copies rejected by $model.").errorCode == ERROR_NONE
    }

    fun setBluetooth(adapter: BluetoothAdapter?) {
        bluetooth = adapter
    }

    fun setBluetoothLowEnergy(context: Context?, adapter: BluetoothAdapter?, timeout: Long) {
        bluetooth = adapter
    }

    /** The first USB device attached, if any. */
    fun getUsbDevice(manager: UsbManager?): UsbDevice? = manager?.deviceList?.values?.firstOrNull().also { usb = it }

    /** Opening a session ends boot mode: new firmware is running. */
    fun startCommunication(): Boolean = connect().also { open = it; if (it) bootMode = 0 }

    fun endCommunication(): Boolean = open.also { open = false }

    /** Stops the job in progress at its next page or item. */
    fun cancel() {
        canceled = true
    }

    fun getPrinterStatusV4(): String? = if (connect()) JSONObject().put("model", modelId).toString() else null

    fun printImage(bitmap: Bitmap): PrinterStatus = print(info.numberOfCopies) { listOf("bitmap ${bitmap.width}x${bitmap.height}") }

    fun printFile(path: String): PrinterStatus = print(info.numberOfCopies) { image(path)?.let { listOf(it) } }

    fun printFileList(paths: List<String>): PrinterStatus = print(info.numberOfCopies) { paths.map { image(it) ?: return@print null } }

    fun printImagesWithFunction(closures: List<a_2>): PrinterStatus = print(info.numberOfCopies) {
        closures.mapIndexed { i, closure ->
            closure.a()?.let { "closure page ${i + 1} ${it.width}x${it.height}" }
                    ?: return@print null.also { status(ERROR_NO_DATA, "Closure ${i + 1} gave no image.") }
        }
    }

    /** 0 when the file is missing or not a PDF. */
    fun getPDFFilePages(path: String?): Int = pdfPages(path)?.also { status(ERROR_NONE) } ?: 0

    fun printPdfPage(path: String, page: Int, index: Int, total: Int): PrinterStatus = print(info.numberOfCopies) {
        val count = pdfPages(path) ?: return@print null
        if (page in 1..count) listOf("${File(path).name} page $page (${index + 1}/$total)")
        else null.also { status(ERROR_PAGE_OUT_OF_RANGE, "Page $page is not in 1..$count of \"$path\".") }
    }

    fun sendBinaryFile(path: String): PrinterStatus = print(1) {
        file(path)?.let { f -> if (f.length() > 0) listOf("${f.name} ${f.length()} bytes") else null.also { status(ERROR_NO_DATA, "\"$path\" is empty.") } }
    }

    fun sendBinary(data: ByteArray): PrinterStatus = print(1) {
        if (data.isNotEmpty()) listOf("raw data ${data.size} bytes") else null.also { status(ERROR_NO_DATA, "No data.") }
    }

    fun startPTTPrint(key: Int, encoding: String?): Boolean {
        if (!connect()) return false
        val template = templates[key] ?: return false.also { status(ERROR_TEMPLATE_NOT_FOUND, "No template has key $key.") }
        job = Pair(key, Template(template.info, LinkedHashMap(template.objects)))
        return true
    }

    /** A replacement that fails is a warning: the template still prints. */
    private fun replace(value: String, charset: Charset, what: String, find: (List<String>) -> String?): Boolean {
        val objects = job?.second?.objects
        val name = objects?.let { find(it.keys.toList()) }
        val code = when {
            name == null -> ERROR_TEMPLATE_NOT_FOUND
            !charset.newEncoder().canEncode(value) -> ERROR_INVALID_PARAMETER
            else -> ERROR_NONE.also { objects[name] = value }
        }
        return status(code, "No object $what takes \"$value\" in ${charset.name()}.", Log.Level.Warning).errorCode == ERROR_NONE
    }

    fun replaceTextName(value: String, objectName: String, charset: Charset): Boolean =
            replace(value, charset, "named \"$objectName\"") { names -> objectName.takeIf { it in names } }

    fun replaceTextIndex(value: String, index: Int, charset: Charset): Boolean =
            replace(value, charset, "indexed $index") { names -> names.getOrNull(index) }

    fun flushPTTPrint(): PrinterStatus {
        val started = job ?: return status(ERROR_TEMPLATE_NOT_FOUND, "No template was started.")
        job = null
        return print(info.numberOfCopies) {
            listOf("template ${started.first} ${started.second.objects}" + if (info.peelMode) " peeled" else "")
        }
    }

    /** Replies {code, model, autoPowerOffTime: {minutesOnPower, minutesOnBattery}, printSpeed: {rate, model}}. */
    fun requestPrinterConfigV4(json: String): String? {
        if (!connect()) return null
        val order = JSONObject(json)
        val reply = JSONObject().put("code", PrinterConfigRequestResult.Code.Success.id).put("model", modelId)
        if (order.optBoolean("autoPowerOffTime")) {
            reply.put("autoPowerOffTime", JSONObject().put("minutesOnPower", powerOff[0]).put("minutesOnBattery", powerOff[1]))
        }
        if (order.optBoolean("printSpeed")) {
            reply.put("printSpeed", rate?.let { JSONObject().put("rate", it).put("model", modelId) } ?: JSONObject.NULL)
        }
        return reply.toString()
    }

    /** Takes {autoPowerOffTime?, printSpeed?: {rate, rawModelID}}; KeepCurrent (-1) keeps a time. Replies {code}. */
    fun updatePrinterConfigV4(json: String): String? {
        if (!connect()) return null
        val order = JSONObject(json)
        val time = order.optJSONObject("autoPowerOffTime")
        val speed = order.optJSONObject("printSpeed")
        val minutes = time?.let { t -> listOf(t.getInt("minutesOnPower"), t.getInt("minutesOnBattery")) }
        val problem = when {
            minutes != null && minutes.any { it < -1 } -> "Auto power-off time $minutes is not valid."
            speed != null && speed.getInt("rawModelID") != modelId -> "The print speed is for model ${speed.getInt("rawModelID")}, not $modelId."
            else -> null
        }
        if (problem != null) {
            status(ERROR_INVALID_PARAMETER, problem)
            return JSONObject().put("code", PrinterConfigUpdateResult.Code.InvalidValue.id).toString()
        }
        minutes?.let { powerOff = it.mapIndexed { i, m -> if (m == -1) powerOff[i] else m } }
        speed?.let { rate = it.getInt("rate") }
        return JSONObject().put("code", PrinterConfigUpdateResult.Code.Success.id).toString()
    }

    private fun <T> ask(supported: Boolean, value: () -> T): Pair<RequestPrinterInfoResult, T?> = when {
        !connect() -> Pair(RequestPrinterInfoResult.CONNECTIONERROR, null)
        !supported -> Pair(RequestPrinterInfoResult.UNSUPPORT, null)
        else -> Pair(RequestPrinterInfoResult.SUCCESS, value())
    }

    fun requestPtouchDeviceDependedDataHeaderList() = ask(true) { ArrayList(headers) }
    fun requestTemplateInfoList() = ask(true) { templates.values.mapTo(ArrayList()) { it.info } }
    fun requestIsBootMode() = ask(true) { bootMode }
    fun requestInternalModelFlag() = ask(true) { PrinterInfo.Model.values().filter { it.name.startsWith(series) }.indexOf(model) }
    fun requestMainFirmVersion() = ask(true) { versions["main"] }
    fun requestBluetoothFirmVersion() = ask(mobile) { versions["bluetooth"] }
    fun requestMediaVersion() = ask(true) { versions["media"] }
    fun requestSerialNumber() = ask(true) { serial }
    fun requestBatteryInfo() = ask(mobile) { BatteryInfo(maxOf(0, 100 - printed.size)) }
    fun requestSystemReport() = ask(true) {
        "model $model ($modelId), serial $serial, firmware $versions, boot mode $bootMode, templates ${templates.keys}, " +
                "data ${headers.map { it.dataId }}, kept $kept, power-off $powerOff, rate $rate, printed ${printed.size}: $printed"
    }

    /** Sends each item with its progress, then store judges it; a missing item, an unknown format or a cancel fail it. */
    private fun <K> transfer(keys: List<K>, callback: ProgressTask.Callback, read: (K) -> ByteArray?,
                             store: (K, ByteArray) -> Boolean): Map<K, Transfer.ErrorCode> {
        val up = connect()
        canceled = false
        return keys.associateWith { key ->
            val bytes = if (up && !canceled) read(key) else null
            when {
                !up -> Transfer.ErrorCode.ConnectionFailed
                canceled -> Transfer.ErrorCode.Aborted.also { status(ERROR_CANCEL, "Transfer of $key canceled.") }
                bytes == null -> Transfer.ErrorCode.FileNotFound
                else -> {
                    var sent = 0
                    do {
                        sent = minOf(bytes.size, sent + 4096)
                        callback.onProgress(key.toString(), if (bytes.isEmpty()) 100 else sent * 100 / bytes.size)
                    } while (sent < bytes.size)
                    if (store(key, bytes)) Transfer.ErrorCode.NoError
                    else Transfer.ErrorCode.UnsupportedFile.also { status(ERROR_FILE_NOT_SUPPORTED, "\"$key\" is not in the expected format.") }
                }
            }
        }
    }

    private fun transferFiles(paths: Array<String>, callback: ProgressTask.Callback, store: (File, ByteArray) -> Boolean) =
            transfer(paths.toList(), callback, { file(it)?.readBytes() }) { path, bytes -> store(File(path), bytes) }

    private fun keep(kind: String) = { f: File, bytes: ByteArray -> kept.add("$kind ${f.name} ${bytes.size} bytes") }

    fun transferTemplateFiles(paths: Array<String>, callback: ProgressTask.Callback) = transferFiles(paths, callback) { f, bytes ->
        val lines = String(bytes).lines()
        (lines.first() == "TPL").also {
            if (it) {
                val objects = lines.drop(1).filter { line -> '=' in line }.associateTo(LinkedHashMap()) { line -> line.substringBefore('=') to line.substringAfter('=') }
                val key = nextKey++
                templates[key] = Template(PtouchTemplateInfo(key, f.name, f.length()), objects)
            }
        }
    }

    fun transferDatabaseFiles(paths: Array<String>, callback: ProgressTask.Callback) = transferFiles(paths, callback) { f, _ ->
        JNIWrapper.readPD3(f)?.let { header -> headers.removeAll { it.dataId == header.dataId }; headers.add(header) } ?: false
    }

    /** A firmware file's first line is "<main|bluetooth|media> <version>"; the printer then waits in boot mode. */
    fun transferFirmwareFiles(paths: Array<String>, callback: ProgressTask.Callback) = transferFiles(paths, callback) { _, bytes ->
        val words = String(bytes).lineSequence().first().split(' ')
        (words.size == 2 && words[0] in versions).also { if (it) { versions[words[0]] = words[1]; bootMode = 1 } }
    }

    fun transferBinaryFiles(paths: Array<String>, callback: ProgressTask.Callback) = transferFiles(paths, callback, keep("binary"))

    fun transferPrinterConfigurationFiles(paths: Array<String>, callback: ProgressTask.Callback) =
            transferFiles(paths, callback, keep("configuration"))

    fun transferBinaryData(data: Array<ByteBuffer>, callback: ProgressTask.Callback) =
            transfer(data.indices.toList(), callback, { i -> ByteArray(data[i].remaining()).also { data[i].duplicate().get(it) } }) { i, bytes ->
                kept.add("data $i ${bytes.size} bytes")
            }

    fun removeTemplateV4(keys: List<Int>): Map<Int, RemoveTemplate.ErrorCode> {
        val up = connect()
        return keys.associateWith { key ->
            when {
                !up -> RemoveTemplate.ErrorCode.ConnectionFailed
                templates.remove(key) != null -> RemoveTemplate.ErrorCode.NoError
                else -> RemoveTemplate.ErrorCode.KeyNotFound.also { status(ERROR_TEMPLATE_NOT_FOUND, "No template has key $key.") }
            }
        }
    }
}
