/*
 * Runs V3PrinterService calls against the in-memory printer under Robolectric, checking result
 * codes and reading back from its system report what the printer did. s has a loopback address and
 * answers; off has none, so its calls fail when the model is detected, unless a Bluetooth or USB
 * route is set first. Fixtures write real files into the per-test temporary folder. Because JUnit
 * builds the fields anew for each test, printed() sees only that test's pages.
 */
package com.obvovan.sdk.lmprinter

import android.bluetooth.BluetoothManager
import android.graphics.Bitmap
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.obvovan.ptouch.sdk.BatteryInfo
import com.obvovan.ptouch.sdk.Printer
import com.obvovan.ptouch.sdk.RemoveTemplate
import com.obvovan.ptouch.sdk.RemoveTemplate.SummaryErrorCode as RS
import com.obvovan.sdk.lmprinter.Transfer.ErrorCode as TE
import com.obvovan.sdk.lmprinter.RequestPrinterInfoErrorCode as RC
import com.obvovan.sdk.lmprinter.PrintError.ErrorCode as PE
import com.obvovan.sdk.lmprinter.PrinterModel.RJ_Rugged
import com.obvovan.sdk.lmprinter.GetStatusError.ErrorCode as GS
import com.obvovan.sdk.lmprinter.Transfer.SummaryErrorCode.*
import com.obvovan.sdk.lmprinter.printerconfig.AutoPowerOffTime
import com.obvovan.sdk.lmprinter.printerconfig.AutoPowerOffTime.Minutes
import com.obvovan.sdk.lmprinter.printerconfig.PrintSpeed
import com.obvovan.sdk.lmprinter.setting.PrintSettings
import com.obvovan.sdk.lmprinter.setting.RJTemplatePrintSettings
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import z7.a_2
import java.io.File
import java.nio.ByteBuffer

/** Jobs 9-19 as the library's caller runs them, on the in-memory printer, and the branches they rest on. */
@RunWith(RobolectricTestRunner::class)
class V3PrinterServiceTest {
    @get:Rule val tmp = TemporaryFolder()
    private val s = V3PrinterService(Printer()).apply { setIpAddress("127.0.0.1") }
    private val off = V3PrinterService(Printer()) // no address: no printer answers
    private val one = PrintSettings(RJ_Rugged)
    /**
     * Two copies, used to show that copies repeat a PDF's whole page set.
     */
    private val two = PrintSettings(RJ_Rugged).apply { numCopies = 2 }
    /**
     * Made for TD_Desk with peeling on. One test moves it to RJ_Rugged with copyWithPrinterModel,
     * and another sends it unchanged to the address-less service.
     */
    private val tpl = RJTemplatePrintSettings(PrinterModel.TD_Desk).apply { numCopies = 1; peelLabel = true }
    private val cb = PrinterDriver.TransferProgressCallback<String> { _, _ -> }

    private fun file(name: String, text: String) = tmp.newFile(name).apply { writeText(text) }.path
    private fun bmp(w: Int, h: Int) = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    /**
     * Every PNG is 4x2, and the print log reports it by file name and size.
     */
    private fun png(name: String) = tmp.newFile(name).apply { outputStream().use { bmp(4, 2).compress(Bitmap.CompressFormat.PNG, 100, it) } }.path
    /**
     * Two blank pages, saved to d.pdf.
     */
    private fun pdf() = tmp.newFile("d.pdf").apply { PDDocument().use { d -> repeat(2) { d.addPage(PDPage()) }; d.save(this) } }.path
    /**
     * The template's lines become key 1 with the objects title and price, as the later print and
     * removal show.
     */
    private fun template() = s.transferTemplateFiles(listOf(file("t.tpl", "TPL\ntitle=Title\nprice=0")), cb)
    /**
     * The text after 'printed ' is a page count, a colon, and then one entry per printed page.
     */
    private fun printed() = s.requestSystemReport().value!!.substringAfter("printed ")

    @Test fun connect() {
        assertFalse(off.startCommunication())
        // A second end, with nothing open, reports false.
        assertTrue(s.startCommunication()); assertTrue(s.endCommunication()); assertFalse(s.endCommunication())
        val app = RuntimeEnvironment.getApplication()
        val bt = app.getSystemService(BluetoothManager::class.java).adapter
        off.setBluetoothAdapter(bt, "00:11:22:33:44:55"); assertTrue(off.startCommunication())
        // Given a Bluetooth route, either by address or by context, timeout and name, the
        // address-less service connects.
        off.setBluetoothAdapter(bt, app, 1000L, "label"); assertTrue(off.startCommunication())
        val usb = app.getSystemService(UsbManager::class.java)
        // The device gets its name through reflection and is registered with permission granted,
        // so the manager offers a usable device.
        shadowOf(usb).addOrUpdateUsbDevice(Shadow.newInstanceOf(UsbDevice::class.java).apply { ReflectionHelpers.setField(this, "mName", "usb1") }, true)
        off.setUsbManager(usb); assertTrue(off.startCommunication())
    }

    @Test fun status() {
        off.status.let { assertEquals(GS.PrinterNotFound, it.error.code); assertNull(it.printerStatus) }
        s.status.let { assertEquals(GS.NoError, it.error.code); assertEquals(RJ_Rugged, it.printerStatus!!.model) }
    }

    @Test fun printImagesAndCancel() {
        val paths = listOf(png("a.png"), png("b.png"))
        val codes = listOf(s.printImage(bmp(8, 8), one), s.printImage(paths[0], one), s.printImage(paths, one),
                s.printImageWithClosures(listOf(a_2 { bmp(3, 1) }), one))
        // A bitmap, one path, a path list and a closure that builds its page on demand all
        // succeed.
        assertEquals(List(4) { PE.NoError }, codes.map { it.code })
        // a cancel while the job runs stops it before its page prints
        assertEquals(PE.Canceled, s.printImageWithClosures(listOf(a_2 { s.cancel(); bmp(1, 1) }), one).code)
        // Five pages: the list print adds a.png and b.png after the single a.png, and the
        // cancelled closure adds none.
        assertEquals("5: [bitmap 8x8, a.png 4x2, a.png 4x2, b.png 4x2, closure page 1 3x1]", printed())
    }

    @Test fun printPdf() {
        val pdf = pdf()
        assertEquals(List(3) { PE.NoError }, listOf(s.printPDF(pdf, two), s.printPDF(listOf(pdf), one), s.printPDF(pdf, intArrayOf(2), one)).map { it.code })
        // Two copies of a two-page file print pages 1, 2, 1, 2, numbered out of 4, so each copy
        // repeats the whole set. intArrayOf(2) prints page 2 alone, as 1/1.
        assertEquals("7: [d.pdf page 1 (1/4), d.pdf page 2 (2/4), d.pdf page 1 (3/4), d.pdf page 2 (4/4), " +
                "d.pdf page 1 (1/2), d.pdf page 2 (2/2), d.pdf page 2 (1/1)]", printed())
    }

    @Test fun pdfCopiesStopAtTheFirstFailedPage() {
        // Page 3 does not exist in a two-page file, so after the first copy of page 1 the job
        // stops and nothing else prints.
        assertEquals(PE.PDFPageError, s.printPDF(pdf(), intArrayOf(1, 3), two).code)
        assertEquals("1: [d.pdf page 1 (1/4)]", printed())
    }

    @Test fun sendRawPrintData() {
        // Files of 3 and 4 bytes, which the print log reports by length.
        val prn = listOf(file("a.prn", "\u001b@a"), file("b.prn", "\u001b@bb"))
        assertEquals(List(3) { PE.NoError }, listOf(s.sendPRNFile(prn[0]), s.sendPRNFile(prn), s.sendRawData(byteArrayOf(27, 64))).map { it.code })
        // The list form prints a.prn again and then b.prn; raw data appears by length only.
        assertEquals("4: [a.prn 3 bytes, a.prn 3 bytes, b.prn 4 bytes, raw data 2 bytes]", printed())
    }

    @Test fun printTemplateWithReplacementsThatMayOnlyWarn() {
        template()
        // Index 1 replaces the second object, price, as the printed values show; size names no
        // object.
        val r = s.printTemplate(1, tpl.copyWithPrinterModel(RJ_Rugged), arrayListOf(TemplateObjectReplacer("title", "Tea"),
                TemplateObjectReplacer(1, "2.50"), TemplateObjectReplacer("size", "L")))
        assertEquals(PE.NoError, r.code)
        assertEquals(List(2) { Log.Level.Warning }, r.allLogs.map { it.level }) // the unknown "size"
        // Peel stays on after copyWithPrinterModel moves tpl to RJ_Rugged.
        assertEquals("1: [template 1 {title=Tea, price=2.50} peeled]", printed())
    }

    @Test fun printerConfig() {
        val time = AutoPowerOffTime.createWithMinutesLegacy(RJ_Rugged, Minutes(30), Minutes.NeverPowerOff).time
        val speed = PrintSpeed.createWithRate(RJ_Rugged, PrintSpeed.Rate.Rate3ips).speed
        assertEquals(PrinterConfigUpdateResult.Code.Success, s.updatePrinterConfig(PrinterConfigUpdateOrder(time, speed)).code)
        // The config read back equals what was written, with no logs.
        assertEquals(PrinterConfigRequestResult(PrinterConfigRequestResult.Code.Success, listOf(), time, speed, RJ_Rugged.id),
                s.requestPrinterConfig(PrinterConfigRequestOrder()))
    }

    @Test fun informationRequests() {
        val r = with(s) {
            listOf(requestPtouchDeviceDependedDataHeaderList(), requestTemplateInfoList(), requestIsBootMode(), requestInternalModelFlag(),
                    requestMainFirmVersion(), requestBluetoothFirmVersion(), requestMediaVersion(), requestSerialNumber(),
                    requestBatteryInfo(), requestSystemReport())
        }
        assertEquals(List(10) { RC.NoError }, r.map { it.error.code })
        // These are the in-memory printer's fixed answers, in request order; the report is checked
        // only by how it starts.
        assertEquals(listOf(listOf<Any>(), listOf<Any>(), 0, 0, "1.0", "1.0", "1.0", "RJ-6", BatteryInfo(100)), r.dropLast(1).map { it.value })
        assertTrue((r.last().value as String).startsWith("model RJ_Rugged (6)"))
    }

    @Test fun transfers() {
        val seen = ArrayList<String>()
        val cb = PrinterDriver.TransferProgressCallback<String> { k, p -> seen += "${File(k).name} $p" }
        val pd3 = file("p.pd3", "PD3 7 Prices"); val bad = file("bad.pd3", "x")
        // bad.pd3 fails analysis, so the database transfer is PartialSuccess.
        val results = listOf(s.transferTemplateFiles(listOf(file("t.tpl", "TPL\nt=x")), cb), s.transferDatabaseFiles(listOf(pd3, bad), cb),
                s.transferBinaryFiles(listOf(file("b.bin", "x".repeat(5000))), cb), s.transferFirmwareFiles(listOf(file("m.fw", "main 2.1")), cb),
                s.transferPrinterConfigurationFiles(listOf(file("n.cfg", "dhcp=on")), cb),
                s.transferBinaryData(listOf(ByteBuffer.wrap(byteArrayOf(1, 2))), PrinterDriver.TransferProgressCallback { k, p -> seen += "$k $p" }))
        assertEquals(listOf(AllSuccess, PartialSuccess, AllSuccess, AllSuccess, AllSuccess, AllSuccess), results.map { it.errorCode })
        assertEquals(mapOf(pd3 to TE.NoError, bad to TE.UnsupportedFile), results[1].errorCodeDetails)
        // Progress arrives per key and ends at 100. The 5000-byte binary also reports 81 first,
        // and the lone ByteBuffer's key prints as 0.
        assertEquals(listOf("t.tpl 100", "p.pd3 100", "bad.pd3 100", "b.bin 81", "b.bin 100", "m.fw 100", "n.cfg 100", "0 100"), seen)
        // Transfers change printer state: the PD3 header is listed, the main firmware becomes 2.1
        // with boot mode 1, and the other files are kept.
        assertEquals(7, s.requestPtouchDeviceDependedDataHeaderList().value!!.single().dataId)
        assertEquals("2.1" to 1, s.requestMainFirmVersion().value to s.requestIsBootMode().value)
        assertTrue(s.requestSystemReport().value!!.contains("kept [binary b.bin 5000 bytes, configuration n.cfg 7 bytes, data 0 2 bytes]"))
    }

    @Test fun transferResultsWhenNothingIsSent() {
        assertEquals(InvalidArgument, off.transferTemplateFiles(listOf(), cb).errorCode) // the list is judged before detection
        // A null list gives InvalidArgument with empty details and logs, even though this printer
        // answers.
        assertEquals(Transfer.Result<String>(InvalidArgument, mapOf(), listOf()), s.transferTemplateFiles(null, cb))
        off.transferBinaryFiles(listOf("a", "b"), cb).let {
            assertEquals(InitializationFailed, it.errorCode)
            // With keys but no printer, every key is marked Aborted through Result's key
            // constructor.
            assertEquals(mapOf("a" to TE.Aborted, "b" to TE.Aborted), it.errorCodeDetails)
        }
    }

    @Test fun removeTemplates() {
        template()
        val r = s.removeTemplateWithKeys(listOf(1, 99))
        assertEquals(RS.PartialSuccess, r.errorCode)
        // Key 99 was never transferred, so only key 1 is removed and no templates remain.
        assertEquals(mapOf(1 to RemoveTemplate.ErrorCode.NoError, 99 to RemoveTemplate.ErrorCode.KeyNotFound), r.errorCodeDetails)
        assertEquals(listOf<Any>(), s.requestTemplateInfoList().value)
    }

    @Test fun modelDetectionFailsFirst() {
        // The printer is asked for its model first, so even a null key fails with the
        // communication error.
        assertEquals(PE.PrinterStatusErrorCommunicationError, off.printTemplate(null, tpl, arrayListOf()).code)
        assertEquals(RC.ConnectionFailed, off.requestSerialNumber().error.code)
        assertEquals(RS.InitializationFailed, off.removeTemplateWithKeys(listOf(1)).errorCode)
        // but an empty key list is rejected before the printer is asked; a PRN list is judged only after the status
        assertEquals(RS.InvalidArgument, off.removeTemplateWithKeys(listOf()).errorCode)
        assertEquals(PE.PrinterStatusErrorCommunicationError, off.sendPRNFile(listOf<String>()).code)
        assertEquals(PE.FilepathURLError, s.sendPRNFile(listOf<String>()).code)
    }

    @Test fun printerCodesAreConvertedAndEachCallKeepsItsOwnLogs() {
        val first = s.printImage(tmp.root.path + "/none.png", one)
        s.printImage(tmp.root.path + "/none2.png", one)
        assertEquals(PE.FilepathURLError, first.code)
        // The second failure must not leak into the first result, whose logs hold exactly one
        // FilepathURLError entry.
        assertEquals(listOf(PE.FilepathURLError.ID), first.allLogs.map { it.id })
    }
}
