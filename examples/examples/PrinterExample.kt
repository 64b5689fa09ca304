/*
 * Runs each V3PrinterService operation once in a fixed order, from a status read before any
 * address is set, through prints, configuration, transfers, information requests and template
 * removal, to PD3 analysis and disconnection. Every input file is written first into one temp
 * directory, so each path exists unless a step names one that was never written. The show
 * overloads turn each kind of result into one printed line of code, value and logs.
 */
package examples

import android.graphics.Bitmap
import com.obvovan.ptouch.sdk.Printer
import com.obvovan.sdk.lmprinter.ChannelCredential
import com.obvovan.sdk.lmprinter.FileAnalyzer
import com.obvovan.sdk.lmprinter.Log
import com.obvovan.sdk.lmprinter.PrintError
import com.obvovan.sdk.lmprinter.PrinterConfigRequestOrder
import com.obvovan.sdk.lmprinter.PrinterConfigUpdateOrder
import com.obvovan.sdk.lmprinter.PrinterDriver
import com.obvovan.sdk.lmprinter.PrinterModel
import com.obvovan.sdk.lmprinter.RequestPrinterInfoResult
import com.obvovan.sdk.lmprinter.TemplateObjectReplacer
import com.obvovan.sdk.lmprinter.Transfer
import com.obvovan.sdk.lmprinter.V3PrinterService
import com.obvovan.sdk.lmprinter.printerconfig.AutoPowerOffTime
import com.obvovan.sdk.lmprinter.printerconfig.AutoPowerOffTime.Minutes
import com.obvovan.sdk.lmprinter.printerconfig.PrintSpeed
import com.obvovan.sdk.lmprinter.setting.PrintSettings
import com.obvovan.sdk.lmprinter.setting.RJTemplatePrintSettings
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import z7.a_2
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files

/** Every printer job (9-21) against the in-memory printer, on files made in a temp dir. */
@RunWith(RobolectricTestRunner::class)
class PrinterExample {
    /**
     * Builds 'job: code', then ' = value' only for a non-null value, then ' | logs: ' with each
     * log as '[level id method] message' joined by '; ', only when there are logs. Example:
     * show("x", "NoError", value = 3) prints "x: NoError = 3" with no log part.
     */
    private fun show(job: String, code: Any?, logs: List<Log> = listOf(), value: Any? = null) = println("$job: $code" +
            (value?.let { " = $it" } ?: "") + logs.joinToString("; ", " | logs: ") { "[${it.level} ${it.id} ${it.methodName}] ${it.messageEn}" }.takeIf { logs.isNotEmpty() }.orEmpty())

    /**
     * The 'main log: …' part appears only when a main log exists at Error level, because
     * errorDescription is null for warnings.
     */
    private fun show(job: String, e: PrintError) = show(job, e.code, e.allLogs, e.mainLog?.errorDescription?.let { "main log: $it" })
    private fun <T> show(job: String, r: RequestPrinterInfoResult<T>) = show(job, r.error.code, r.error.allLogs, r.value)
    /**
     * Detail keys go through toString and are cut to a file name, so both String path keys and
     * Integer buffer keys print. Two paths with the same file name in different directories would
     * merge into one entry, with the later one kept.
     */
    private fun <T> show(job: String, r: Transfer.Result<T>) = show(job, r.errorCode, r.allLogs, r.errorCodeDetails.mapKeys { File(it.key.toString()).name })

    @Test
    fun run() {
        val dir = Files.createTempDirectory("printer").toFile()
        fun file(name: String, text: String) = File(dir, name).apply { writeText(text) }.path
        fun bitmap(w: Int, h: Int) = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // Encodes a fresh bitmap as PNG in the temp dir and returns its path; PNG is lossless, so
        // the quality of 100 has no effect.
        fun png(name: String, w: Int, h: Int) = File(dir, name).apply { outputStream().use { bitmap(w, h).compress(Bitmap.CompressFormat.PNG, 100, it) } }.path
        // This one service carries the address and the connection into every later step, so the
        // calls below depend on running in this order.
        val service = V3PrinterService(Printer())

        // 9, 10: connect and status (first a mistake: no address set yet)
        service.getStatus().let { show("getStatus before an address", it.error.code, value = it.printerStatus) }
        // Must come before startCommunication; the getStatus just above shows the result when no
        // address is set.
        service.setIpAddress("127.0.0.1")
        show("startCommunication", service.startCommunication())
        // All settings take their model from this status; !! ends the run with an exception when
        // no status came back, since nothing after it can go on without a model.
        val model = service.getStatus().let { show("getStatus", it.error.code, value = it.printerStatus); it.printerStatus!!.model }
        val settings = PrintSettings(model)

        // 11: images
        val images = listOf(png("a.png", 40, 20), png("b.png", 30, 30))
        show("printImage(bitmap)", service.printImage(bitmap(8, 8), settings))
        show("printImage(path)", service.printImage(images[0], settings))
        show("printImage(paths)", service.printImage(images, settings))
        show("printImageWithClosures", service.printImageWithClosures(listOf(a_2 { bitmap(12, 6) }, a_2 { bitmap(6, 12) }), settings))
        // The cast selects the printImage(String) overload; a bare null would be ambiguous between
        // the Bitmap, String and List<String> versions.
        show("printImage(null path)", service.printImage(null as String?, settings))

        // 12: PDF, two pages, two copies
        val pdf = File(dir, "two.pdf").apply { PDDocument().use { d -> repeat(2) { d.addPage(PDPage()) }; d.save(this) } }.path
        // A separate PrintSettings keeps numCopies = 2 out of the shared settings that the next
        // calls use.
        show("printPDF(path) x2 copies", service.printPDF(pdf, PrintSettings(model).apply { numCopies = 2 }))
        show("printPDF(paths)", service.printPDF(listOf(pdf, pdf), settings))
        show("printPDF(path, [2, 3])", service.printPDF(pdf, intArrayOf(2, 3), settings))

        // 13: raw print data
        val prns = listOf(file("one.prn", "\u001b@one"), file("two.prn", "\u001b@two"))
        show("sendPRNFile(path)", service.sendPRNFile(prns[0]))
        show("sendPRNFile(paths)", service.sendPRNFile(prns))
        show("sendRawData", service.sendRawData(byteArrayOf(27, 64, 10)))

        // 18 (first part) and 14: a template transferred, then printed with replacements
        val progress = PrinterDriver.TransferProgressCallback<String> { key, p -> println("  progress ${File(key).name} $p%") }
        show("transferTemplateFiles", service.transferTemplateFiles(listOf(file("label.tpl", "TPL\ntitle=Title\nprice=0.00")), progress))
        // The options are set on settings typed for RJ_Rugged, then carried over to the connected
        // model by copyWithPrinterModel.
        val template = RJTemplatePrintSettings(PrinterModel.RJ_Rugged).apply { numCopies = 1; peelLabel = true }.copyWithPrinterModel(model)
        // Replacements address objects both by name and by index; the template file written above
        // lists only title and price, so "size" names nothing in it.
        show("printTemplate(1)", service.printTemplate(1, template, arrayListOf(
                TemplateObjectReplacer("title", "Tea"), TemplateObjectReplacer(1, "2.50"), TemplateObjectReplacer("size", "L"))))
        show("printTemplate(null key)", service.printTemplate(null, template, arrayListOf()))

        // 16: configuration values, both forms each
        val powerOff = listOf(AutoPowerOffTime.createWithMinutes(model, Minutes(30)),
                AutoPowerOffTime.createWithMinutesLegacy(model, Minutes(30), Minutes.NeverPowerOff))
        powerOff.forEach { show("AutoPowerOffTime", it.errorCode, it.allLogs, it.time) }
        val speeds = listOf(PrintSpeed.createWithPolicy(model, PrintSpeed.Policy.AsFastAsPossible),
                PrintSpeed.createWithRate(model, PrintSpeed.Rate.Rate8ips))
        speeds.forEach { show("PrintSpeed", it.errorCode, it.allLogs, it.speed) }

        // 15: update, then read back
        val update = PrinterConfigUpdateOrder(powerOff.firstNotNullOfOrNull { it.time }, speeds.firstNotNullOfOrNull { it.speed })
        // The update takes the first factory result that produced a value. If every factory
        // failed, that field is null and, by PrinterConfigUpdateOrder's rule, the setting stays as
        // it is on the printer.
        service.updatePrinterConfig(update).let { show("updatePrinterConfig", it.code, it.allLogs) }
        service.requestPrinterConfig(PrinterConfigRequestOrder()).let { show("requestPrinterConfig", it.code, it.allLogs, "${it.autoPowerOffTime} ${it.printSpeed}") }

        // 18: the other transfers
        val database = file("prices.pd3", "PD3 7 Prices\ntea;2.50")
        show("transferDatabaseFiles", service.transferDatabaseFiles(listOf(database, file("bad.pd3", "not a header")), progress))
        show("transferBinaryFiles", service.transferBinaryFiles(listOf(file("logo.bin", "x".repeat(10000))), progress))
        show("transferPrinterConfigurationFiles", service.transferPrinterConfigurationFiles(listOf(file("net.cfg", "dhcp=on")), progress))
        // The second path was never written, so this one transfer mixes an existing file and a
        // missing one.
        show("transferFirmwareFiles", service.transferFirmwareFiles(listOf(file("main.fw", "main 2.1"), dir.path + "/none.fw"), progress))
        // Buffers need their own callback, typed Integer, because their keys are Integers and not
        // paths.
        show("transferBinaryData", service.transferBinaryData(listOf(ByteBuffer.wrap(byteArrayOf(1, 2, 3))),
                PrinterDriver.TransferProgressCallback { key, p -> println("  progress data $key $p%") }))

        // 17: the ten information requests
        show("requestPtouchDeviceDependedDataHeaderList", service.requestPtouchDeviceDependedDataHeaderList())
        show("requestTemplateInfoList", service.requestTemplateInfoList())
        show("requestIsBootMode", service.requestIsBootMode())
        show("requestInternalModelFlag", service.requestInternalModelFlag())
        show("requestMainFirmVersion", service.requestMainFirmVersion())
        show("requestBluetoothFirmVersion", service.requestBluetoothFirmVersion())
        show("requestMediaVersion", service.requestMediaVersion())
        show("requestSerialNumber", service.requestSerialNumber())
        show("requestBatteryInfo", service.requestBatteryInfo())
        show("requestSystemReport", service.requestSystemReport())

        // 19: removal of a known and an unknown key, then an empty list
        service.removeTemplateWithKeys(listOf(1, 99)).let { show("removeTemplateWithKeys([1, 99])", it.errorCode, it.allLogs, it.errorCodeDetails) }
        service.removeTemplateWithKeys(listOf()).let { show("removeTemplateWithKeys([])", it.errorCode, it.allLogs) }

        // 20, 21: PD3 analysis and a credential
        listOf(database, "$dir/none.pd3").forEach { path ->
            FileAnalyzer.analyzePD3(path).let { show("analyzePD3(${File(path).name})", it.error.code, it.error.allLogs, it.report) }
        }
        // Only the credential's type is printed, so the password text never reaches the output.
        show("ChannelCredential", ChannelCredential.printerAdminPassword("admin-1234").type)
        show("endCommunication", service.endCommunication())
    }
}
