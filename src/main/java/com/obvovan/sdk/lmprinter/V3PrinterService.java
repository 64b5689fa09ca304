/*
 * Adapts the PrinterService interface onto one wrapped Printer object. A typical operation
 * registers a fresh log list as the global Logging sink, checks its arguments, copies settings
 * into the printer's PrinterInfo, calls the printer, and converts the printer's status codes into
 * this package's result types, attaching the gathered logs. Template, config, info-request,
 * transfer, removal and multi-file PRN operations first read the printer status and write the
 * detected model into PrinterInfo before acting. The only shared state is the Printer with its
 * PrinterInfo, which is read, changed and written back, and the global log sink, which feeds
 * whichever list was registered last. The port setters choose how the printer is reached and
 * belong before startCommunication.
 */
package com.obvovan.sdk.lmprinter;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbManager;
import android.util.Pair;

import androidx.arch.core.util.Function;

import com.obvovan.ptouch.sdk.BatteryInfo;
import com.obvovan.ptouch.sdk.JNIUtil;
import com.obvovan.ptouch.sdk.Logging;
import com.obvovan.ptouch.sdk.Printer;
import com.obvovan.ptouch.sdk.PrinterInfo;
import com.obvovan.ptouch.sdk.ProgressTask;
import com.obvovan.ptouch.sdk.PtouchDeviceDependedDataHeader;
import com.obvovan.ptouch.sdk.PtouchTemplateInfo;
import com.obvovan.ptouch.sdk.RemoveTemplate;
import com.obvovan.sdk.lmprinter.setting.ITemplatePrintSettings;
import com.obvovan.sdk.lmprinter.setting.PrintSettings;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;

import z7.a_2;

/**
 * Holds nothing besides the wrapped printer. Connection details, the detected model and the print
 * settings all live in that printer's PrinterInfo, which each method fetches, edits and stores
 * back.
 */
public class V3PrinterService implements PrinterService {
    /**
     * Assigned only by the constructor. Every operation here dereferences it without a null check.
     */
    private Printer printer;

    @Override
    public PrintError printImage(final Bitmap bitmap, PrintSettings printSettings) {
        ArrayList<Log> allLogs = new ArrayList<>();
        // The sink has to be registered before the argument check, otherwise the error log sent
        // just below would not reach allLogs and the returned PrintError would carry no log.
        setNewGlobalLogging(Logging.getCurrentMethodName(), allLogs);

        if (bitmap == null) {
            sendLogWithLevelV4(Log.Level.Error, "The argument \"bitmap\" is null.", PrintError.ErrorCode.FilepathURLError.getID(), Logging.getCurrentFileName(), Logging.getCurrentLine());
            return this.printerErrorWithLogs(PrintError.ErrorCode.FilepathURLError, allLogs);
        }

        // Wrapping the call in a Callable postpones it until settings are applied. If the settings
        // are null or rejected by the printer, the helper returns without ever running it.
        PrintError.ErrorCode errorCode = setPrintSettingsAndCallPrintImage(printSettings, new Callable<com.obvovan.ptouch.sdk.PrinterStatus>() {
            @Override
            public com.obvovan.ptouch.sdk.PrinterStatus call() {
                return printer.printImage(bitmap);
            }
        });

        return this.printerErrorWithLogs(errorCode, allLogs);
    }

    @Override
    public PrintError printImageWithClosures(final List<a_2> closures, PrintSettings printSettings) {
        ArrayList<Log> allLogs = new ArrayList<>();
        setNewGlobalLogging(Logging.getCurrentMethodName(), allLogs);

        if (closures == null || closures.isEmpty()) {
            sendLogWithLevelV4(Log.Level.Error, "The argument \"closures\" is null or empty.", PrintError.ErrorCode.InvalidArgumentError.getID(), Logging.getCurrentFileName(), Logging.getCurrentLine());
            return this.printerErrorWithLogs(PrintError.ErrorCode.InvalidArgumentError, allLogs);
        }

        PrintError.ErrorCode errorCode = setPrintSettingsAndCallPrintImage(printSettings, new Callable<com.obvovan.ptouch.sdk.PrinterStatus>() {
            @Override
            public com.obvovan.ptouch.sdk.PrinterStatus call() {
                // The whole list goes to the printer in one call, so a single status, and
                // therefore a single error code, covers all images.
                return printer.printImagesWithFunction(closures);
            }
        });

        return this.printerErrorWithLogs(errorCode, allLogs);
    }

    @Override
    public PrintError printImage(final String path, PrintSettings printSettings) {
        ArrayList<Log> allLogs = new ArrayList<>();
        setNewGlobalLogging(Logging.getCurrentMethodName(), allLogs);

        if (path == null || path.isEmpty()) {
            sendLogWithLevelV4(Log.Level.Error, "The argument \"path\" is null or empty.", PrintError.ErrorCode.FilepathURLError.getID(), Logging.getCurrentFileName(), Logging.getCurrentLine());
            return this.printerErrorWithLogs(PrintError.ErrorCode.FilepathURLError, allLogs);
        }

        PrintError.ErrorCode errorCode = setPrintSettingsAndCallPrintImage(printSettings, new Callable<com.obvovan.ptouch.sdk.PrinterStatus>() {
            @Override
            public com.obvovan.ptouch.sdk.PrinterStatus call() {
                return printer.printFile(path);
            }
        });

        return this.printerErrorWithLogs(errorCode, allLogs);
    }

    @Override
    public PrintError printImage(final List<String> paths, PrintSettings printSettings) {
        ArrayList<Log> allLogs = new ArrayList<>();
        setNewGlobalLogging(Logging.getCurrentMethodName(), allLogs);

        if (paths == null || paths.isEmpty()) {
            sendLogWithLevelV4(Log.Level.Error, "The argument \"paths\" is null or empty.", PrintError.ErrorCode.FilepathURLError.getID(), Logging.getCurrentFileName(), Logging.getCurrentLine());
            return this.printerErrorWithLogs(PrintError.ErrorCode.FilepathURLError, allLogs);
        }

        PrintError.ErrorCode errorCode = setPrintSettingsAndCallPrintImage(printSettings, new Callable<com.obvovan.ptouch.sdk.PrinterStatus>() {
            @Override
            public com.obvovan.ptouch.sdk.PrinterStatus call() {
                return printer.printFileList(paths);
            }
        });

        return this.printerErrorWithLogs(errorCode, allLogs);
    }

    @Override
    public PrintError printPDF(String path, PrintSettings printSettings) {
        ArrayList<Log> allLogs = new ArrayList<>();
        setNewGlobalLogging(Logging.getCurrentMethodName(), allLogs);

        int pdfFilePages = this.printer.getPDFFilePages(path);
        // For a three-page file the loop below fills the array with {1, 2, 3}. A count of 0 gives
        // an empty array, which callPrintPDF rejects with PDFPageError.
        int[] pdfFilePageList = new int[pdfFilePages];
        // Page numbers are 1-based
        for (int i = 0; i < pdfFilePages; ++i) {
            pdfFilePageList[i] = i + 1;
        }
        return this.printerErrorWithLogs(this.callPrintPDF(path, pdfFilePageList, printSettings), allLogs);
    }

    @Override
    public PrintError printPDF(List<String> paths, PrintSettings printSettings) {
        ArrayList<Log> allLogs = new ArrayList<>();
        setNewGlobalLogging(Logging.getCurrentMethodName(), allLogs);

        if (paths == null || paths.isEmpty()) {
            sendLogWithLevelV4(Log.Level.Error, "The argument \"paths\" is null or empty.", PrintError.ErrorCode.FilepathURLError.getID(), Logging.getCurrentFileName(), Logging.getCurrentLine());
            return this.printerErrorWithLogs(PrintError.ErrorCode.FilepathURLError, allLogs);
        }

        // The list is known to be non-empty at this point, so the loop runs at least once and
        // result is never null when it is returned. It holds either the first failure or the last
        // file's success.
        PrintError result = null;
        for (String path : paths) {
            result = this.printPDF(path, printSettings);
            if (result.getCode() != PrintError.ErrorCode.NoError) {
                // Stop at the first failed file; its PrintError already carries the logs of that print.
                break;
            }
        }
        return result;
    }

    @Override
    public PrintError printPDF(String path, int[] pages, PrintSettings printSettings) {
        ArrayList<Log> allLogs = new ArrayList<>();
        setNewGlobalLogging(Logging.getCurrentMethodName(), allLogs);

        return this.printerErrorWithLogs(this.callPrintPDF(path, pages, printSettings), allLogs);
    }

    @Override
    public PrintError sendPRNFile(String path) {
        ArrayList<Log> allLogs = new ArrayList<>();
        setNewGlobalLogging(Logging.getCurrentMethodName(), allLogs);

        return this.printerErrorWithLogs(this.callSendPRNFile(path), allLogs);
    }

    @Override
    public PrintError sendPRNFile(List<String> paths) {
        List<Log> allLogs = new ArrayList<Log>();
        setNewGlobalLogging(Logging.getCurrentMethodName(), allLogs);

        GetStatusResult statusResult = this.getStatus();
        // getStatus leaves the printer status null when the status JSON was missing, and then the
        // method ends with a communication error.
        PrinterStatus printerStatus = statusResult.getPrinterStatus();
        if (printerStatus != null) {
            PrinterInfo printerInfo = this.printer.getPrinterInfo();
            printerInfo.printerModel = TransferUtilityKt.convertPrinterModel(printerStatus.getModel());
            this.printer.setPrinterInfo(printerInfo);
            // Drops the logs produced while reading the status, so the returned PrintError only
            // describes the file sends.
            allLogs.clear();
        } else {
            // The model name is detected from the printer status.
            return this.printerErrorWithLogs(PrintError.ErrorCode.PrinterStatusErrorCommunicationError, allLogs);
        }

        if (paths == null || paths.isEmpty()) {
            sendLogWithLevelV4(Log.Level.Error, "The argument \"paths\" is null or empty.", PrintError.ErrorCode.FilepathURLError.getID(), Logging.getCurrentFileName(), Logging.getCurrentLine());
            return this.printerErrorWithLogs(PrintError.ErrorCode.FilepathURLError, allLogs);
        }

        // Filled in by the first pass of the loop, because the list was checked to be non-empty.
        // Sending stops at the first file whose code is not NoError, and that code is returned.
        PrintError.ErrorCode errorCode = null;
        for (String path : paths) {
            errorCode = this.callSendPRNFile(path);
            if (errorCode != PrintError.ErrorCode.NoError) {
                break;
            }
        }

        return this.printerErrorWithLogs(errorCode, allLogs);
    }

    @Override
    public GetStatusResult getStatus() {
        com.obvovan.ptouch.sdk.PrinterStatus status;
        String jsonString = this.printer.getPrinterStatusV4();
        PrinterStatus convertedStatus = null;
        // When the JSON is null, no parsing happens and the result carries a null status together
        // with whatever error code Printer.getResult() reports.
        if (jsonString != null) {
            try {
                convertedStatus = new PrinterStatus(jsonString);
            } catch (Exception ignored) {
                GetStatusError convertedError = new GetStatusError(GetStatusError.ErrorCode.PrinterNotFound);
                return new GetStatusResult(convertedError, null);
            }
        }

        status = Printer.getResult();
        GetStatusError convertedError = new GetStatusError(TransferPrinterStatus.parseGetStatusErrorCode(status.errorCode));
        return new GetStatusResult(convertedError, convertedStatus);
    }

    @Override
    public PrintError printTemplate(final Integer key, ITemplatePrintSettings printSettings, ArrayList<TemplateObjectReplacer> replacementTexts) {
        ArrayList<Log> allLogModel = new ArrayList<>();
        RequestPrinterInfoError requestPrinterInfoError = detectModelNameFromPrinterStatus(Logging.getCurrentMethodName(), allLogModel);
        if (requestPrinterInfoError.getCode() != RequestPrinterInfoErrorCode.NoError) {
            return this.printerErrorWithLogs(PrintError.ErrorCode.PrinterStatusErrorCommunicationError, allLogModel);
        }

        ArrayList<Log> allLogs = new ArrayList<>();
        setNewGlobalLogging(Logging.getCurrentMethodName(), allLogs);

        if (key == null) {
            sendLogWithLevelV4(Log.Level.Error, "The argument \"key\" is null", PrintError.ErrorCode.PrintSettingsError.getID(), Logging.getCurrentFileName(), Logging.getCurrentLine());
            return this.printerErrorWithLogs(PrintError.ErrorCode.PrintSettingsError, allLogs);
        }

        if (printSettings == null) {
            sendLogWithLevelV4(Log.Level.Error, "The argument \"printSettings\" is null", PrintError.ErrorCode.PrintSettingsError.getID(), Logging.getCurrentFileName(), Logging.getCurrentLine());
            return this.printerErrorWithLogs(PrintError.ErrorCode.PrintSettingsError, allLogs);
        }

        PrinterInfo printerInfo = this.printer.getPrinterInfo();
        // Copies the template settings onto the PrinterInfo object fetched just above. A null key
        // or null settings never gets this far.
        TransferPrintSettings.Companion.transferTemplateSettings(printSettings, printerInfo);

        // A false return from startPTTPrint is reported as a key that was not found, under
        // PrintSettingsError. Nothing is flushed to the printer in that case.
        if (!this.printer.startPTTPrint(key, null)) {
            sendLogWithLevelV4(Log.Level.Error, String.format("The specified key \"%s\" is not found", key.toString()), PrintError.ErrorCode.PrintSettingsError.getID(), Logging.getCurrentFileName(), Logging.getCurrentLine());
            return this.printerErrorWithLogs(PrintError.ErrorCode.PrintSettingsError, allLogs);
        }

        // Replacements are applied in list order. A failed replacement is only logged as a warning
        // with the NoError ID, so the print still goes ahead. Types other than Name and Index
        // match no case and are skipped.
        for (TemplateObjectReplacer toReplace : replacementTexts) {
            TemplateObjectReplacer.Type type = toReplace.getTypeForDebug();
            String text = toReplace.getValueForDebug();
            String name = toReplace.getNameForDebug();
            Integer index = toReplace.getIndexForDebug();
            Charset encoding = toReplace.getCharsetForEncodeForDebug();

            switch (type) {
                case Name:
                    // Counts Java chars. A 21-character name logs the warning, yet the replacement
                    // is still attempted and may then add a second warning.
                    if (name.length() > 20) {
                        sendLogWithLevelV4(Log.Level.Warning, "The replacement would fail because the name of the P-touch object exceeds 20 characters.", PrintError.ErrorCode.NoError.getID(), Logging.getCurrentFileName(), Logging.getCurrentLine());
                    }
                    if (!this.printer.replaceTextName(text, name, encoding)) {
                        sendLogWithLevelV4(Log.Level.Warning, String.format("Failed to replace the text in the P-touch object named \"%s\" with \"%s\".", name, text), PrintError.ErrorCode.NoError.getID(), Logging.getCurrentFileName(), Logging.getCurrentLine());
                    }
                    break;

                case Index:
                    if (!this.printer.replaceTextIndex(text, index, encoding)) {
                        sendLogWithLevelV4(Log.Level.Warning, String.format("Failed to replace the text in the P-touch object indexed \"%s\" with \"%s\".", index.toString(), text), PrintError.ErrorCode.NoError.getID(), Logging.getCurrentFileName(), Logging.getCurrentLine());
                    }
                    break;
            }
        }

        // The flush returns the printer status for the finished job, and that status is converted
        // into the returned code.
        PrintError.ErrorCode errorCode = createPrintError(this.printer.flushPTTPrint());
        return this.printerErrorWithLogs(errorCode, allLogs);
    }

    @Override
    public PrinterConfigRequestResult requestPrinterConfig(PrinterConfigRequestOrder order) {
        ArrayList<Log> allLogs = new ArrayList<>();
        // On success detection leaves allLogs registered as the sink and empties it, so the
        // serialization and deserialization errors logged below start from a clean list.
        RequestPrinterInfoError requestPrinterInfoError = detectModelNameFromPrinterStatus(Logging.getCurrentMethodName(), allLogs);
        if (requestPrinterInfoError.getCode() != RequestPrinterInfoErrorCode.NoError) {
            return new PrinterConfigRequestResult(PrinterConfigRequestResult.Code.CommunicationFailed, allLogs);
        }

        String jsonString;
        try {
            jsonString = JNIUtil.JSONSerialize(order, null);
        } catch (JSONException e) {
            sendLogWithLevelV4(Log.Level.Error, e.toString(), PrinterConfigRequestResult.Code.UnknownError.getId(), Logging.getCurrentFileName(), Logging.getCurrentLine());
            return new PrinterConfigRequestResult(PrinterConfigRequestResult.Code.UnknownError, allLogs);
        }

        jsonString = this.printer.requestPrinterConfigV4(jsonString);
        if (jsonString == null) {
            return new PrinterConfigRequestResult(PrinterConfigRequestResult.Code.CommunicationFailed, allLogs);
        }

        Map<String, String> methodAdapter = new HashMap<>();
        methodAdapter.put("allLogs", "");
        methodAdapter.put("rawModelID", "model");
        try {
            // On success the result is built from the reply JSON and the adapter map alone.
            // allLogs is attached only on the error paths of this method.
            return JNIUtil.JSONObjectDeserialize(PrinterConfigRequestResult.class, jsonString, methodAdapter);
        } catch (JSONException e) {
            sendLogWithLevelV4(Log.Level.Error, e.toString(), PrinterConfigRequestResult.Code.UnknownError.getId(), Logging.getCurrentFileName(), Logging.getCurrentLine());
            return new PrinterConfigRequestResult(PrinterConfigRequestResult.Code.UnknownError, allLogs);
        }
    }

    @Override
    public PrinterConfigUpdateResult updatePrinterConfig(PrinterConfigUpdateOrder order) {
        ArrayList<Log> allLogs = new ArrayList<>();
        RequestPrinterInfoError requestPrinterInfoError = detectModelNameFromPrinterStatus(Logging.getCurrentMethodName(), allLogs);
        if (requestPrinterInfoError.getCode() != RequestPrinterInfoErrorCode.NoError) {
            return new PrinterConfigUpdateResult(PrinterConfigUpdateResult.Code.CommunicationFailed, allLogs);
        }

        String jsonString;
        try {
            jsonString = JNIUtil.JSONSerialize(order, null);
        } catch (JSONException e) {
            sendLogWithLevelV4(Log.Level.Error, e.toString(), PrinterConfigUpdateResult.Code.UnknownError.getId(), Logging.getCurrentFileName(), Logging.getCurrentLine());
            return new PrinterConfigUpdateResult(PrinterConfigUpdateResult.Code.UnknownError, allLogs);
        }

        jsonString = this.printer.updatePrinterConfigV4(jsonString);
        if (jsonString == null) {
            return new PrinterConfigUpdateResult(PrinterConfigUpdateResult.Code.CommunicationFailed, allLogs);
        }

        Map<String, String> methodAdapter = new HashMap<>();
        methodAdapter.put("allLogs", "");
        try {
            return JNIUtil.JSONObjectDeserialize(PrinterConfigUpdateResult.class, jsonString, methodAdapter);
        } catch (JSONException e) {
            sendLogWithLevelV4(Log.Level.Error, e.toString(), PrinterConfigUpdateResult.Code.UnknownError.getId(), Logging.getCurrentFileName(), Logging.getCurrentLine());
            return new PrinterConfigUpdateResult(PrinterConfigUpdateResult.Code.UnknownError, allLogs);
        }
    }

    @Override
    public RequestPrinterInfoResult<ArrayList<PtouchDeviceDependedDataHeader>> requestPtouchDeviceDependedDataHeaderList() {
        // The method name is taken here so that logs are tagged with the public method instead of
        // the shared helper. The nine sibling requests below follow the same pattern, each with
        // its own static forwarder.
        return this.runRequestPrinterInfo(Logging.getCurrentMethodName(), V3PrinterService::requestPtouchDeviceDependedDataHeaderListOnPrinter);
    }

    @Override
    public RequestPrinterInfoResult<ArrayList<PtouchTemplateInfo>> requestTemplateInfoList() {
        return this.runRequestPrinterInfo(Logging.getCurrentMethodName(), V3PrinterService::requestTemplateInfoListOnPrinter);
    }

    @Override
    public RequestPrinterInfoResult<Integer> requestIsBootMode() {
        return this.runRequestPrinterInfo(Logging.getCurrentMethodName(), V3PrinterService::requestIsBootModeOnPrinter);
    }

    @Override
    public RequestPrinterInfoResult<Integer> requestInternalModelFlag() {
        return this.runRequestPrinterInfo(Logging.getCurrentMethodName(), V3PrinterService::requestInternalModelFlagOnPrinter);
    }

    @Override
    public RequestPrinterInfoResult<String> requestMainFirmVersion() {
        return this.runRequestPrinterInfo(Logging.getCurrentMethodName(), V3PrinterService::requestMainFirmVersionOnPrinter);
    }

    @Override
    public RequestPrinterInfoResult<String> requestBluetoothFirmVersion() {
        return this.runRequestPrinterInfo(Logging.getCurrentMethodName(), V3PrinterService::requestBluetoothFirmVersionOnPrinter);
    }

    @Override
    public RequestPrinterInfoResult<String> requestMediaVersion() {
        return this.runRequestPrinterInfo(Logging.getCurrentMethodName(), V3PrinterService::requestMediaVersionOnPrinter);
    }

    @Override
    public RequestPrinterInfoResult<String> requestSerialNumber() {
        return this.runRequestPrinterInfo(Logging.getCurrentMethodName(), V3PrinterService::requestSerialNumberOnPrinter);
    }

    @Override
    public RequestPrinterInfoResult<String> requestSystemReport() {
        return this.runRequestPrinterInfo(Logging.getCurrentMethodName(), V3PrinterService::requestSystemReportOnPrinter);
    }

    @Override
    public RequestPrinterInfoResult<BatteryInfo> requestBatteryInfo() {
        return this.runRequestPrinterInfo(Logging.getCurrentMethodName(), V3PrinterService::requestBatteryInfoOnPrinter);
    }

    @Override
    public PrintError sendRawData(byte[] data) {
        ArrayList<Log> allLogs = new ArrayList<>();
        setNewGlobalLogging(Logging.getCurrentMethodName(), allLogs);

        if (data == null || data.length == 0) {
            sendLogWithLevelV4(Log.Level.Error, "The argument \"data\" is null or empty.", PrintError.ErrorCode.FilepathURLError.getID(), Logging.getCurrentFileName(), Logging.getCurrentLine());
            return this.printerErrorWithLogs(PrintError.ErrorCode.FilepathURLError, allLogs);
        }

        return this.printerErrorWithLogs(this.createPrintError(this.printer.sendBinary(data)), allLogs);
    }

    @Override
    public Transfer.Result<String> transferTemplateFiles(List<String> paths, PrinterDriver.TransferProgressCallback<String> callback) {
        // The bound method reference evaluates callback at once, so a null callback throws
        // NullPointerException here, before any communication.
        ProgressTask.Callback c = callback::onProgress;
        // The paths serve both as the files to send and as the per-item keys of the result when
        // the transfer is aborted before it starts.
        return this.runTransferFiles(printer -> transferTemplateFilesOnPrinter(paths, c, printer), paths, paths);
    }

    @Override
    public Transfer.Result<String> transferBinaryFiles(List<String> paths, PrinterDriver.TransferProgressCallback<String> callback) {
        ProgressTask.Callback c = callback::onProgress;
        return this.runTransferFiles(printer -> transferBinaryFilesOnPrinter(paths, c, printer), paths, paths);
    }

    @Override
    public Transfer.Result<Integer> transferBinaryData(List<ByteBuffer> byteArrays, PrinterDriver.TransferProgressCallback<Integer> callback) {
        List<Integer> indices = new ArrayList<>();
        // Three buffers give indices [0, 1, 2]. A null list gives an empty index list, which
        // runTransferFiles then reports as InvalidArgument.
        for (int i = 0; byteArrays != null && i < byteArrays.size(); i++) {
            indices.add(i);
        }

        // The printer reports progress keyed by the data index as a string
        ProgressTask.Callback c = (key, progress) -> {
            // A progress key of "2" is reported to the caller as index 2.
            callback.onProgress(Integer.parseInt(key), progress);
        };
        return this.runTransferFiles(printer -> transferBinaryDataOnPrinter(byteArrays, c, printer), byteArrays, indices);
    }

    @Override
    public Transfer.Result<String> transferFirmwareFiles(List<String> paths, PrinterDriver.TransferProgressCallback<String> callback) {
        ProgressTask.Callback c = callback::onProgress;
        return this.runTransferFiles(printer -> transferFirmwareFilesOnPrinter(paths, c, printer), paths, paths);
    }

    @Override
    public Transfer.Result<String> transferPrinterConfigurationFiles(List<String> paths, PrinterDriver.TransferProgressCallback<String> callback) {
        ProgressTask.Callback c = callback::onProgress;
        return this.runTransferFiles(printer -> transferPrinterConfigurationFilesOnPrinter(paths, c, printer), paths, paths);
    }

    @Override
    public Transfer.Result<String> transferDatabaseFiles(List<String> paths, PrinterDriver.TransferProgressCallback<String> callback) {
        ProgressTask.Callback c = callback::onProgress;
        return this.runTransferFiles(printer -> transferDatabaseFilesOnPrinter(paths, c, printer), paths, paths);
    }

    @Override
    public RemoveTemplate.Result removeTemplateWithKeys(List<Integer> keys) {
        ArrayList<Log> allLogs = new ArrayList<>();
        setNewGlobalLogging(Logging.getCurrentMethodName(), allLogs);
        if (keys == null || keys.isEmpty()) {
            sendLogWithLevelV4(Log.Level.Error, "The argument \"keys\" is null or empty.", RemoveTemplate.SummaryErrorCode.InvalidArgument.getId(), Logging.getCurrentFileName(), Logging.getCurrentLine());
            return new RemoveTemplate.Result(new HashMap<>(), RemoveTemplate.SummaryErrorCode.InvalidArgument, allLogs);
        }

        // Registers allLogs as the sink again, and on success empties it of the status-read logs.
        RequestPrinterInfoError requestPrinterInfoError = detectModelNameFromPrinterStatus(Logging.getCurrentMethodName(), allLogs);
        if (requestPrinterInfoError.getCode() != RequestPrinterInfoErrorCode.NoError) {
            return new RemoveTemplate.Result(new HashMap<>(), RemoveTemplate.SummaryErrorCode.InitializationFailed, allLogs);
        }

        // Registers the same list again before the removal, so the removal logs land in allLogs.
        setNewGlobalLogging(Logging.getCurrentMethodName(), allLogs);
        Map<Integer, RemoveTemplate.ErrorCode> removeTemplateResult = this.printer.removeTemplateV4(keys);

        // The map holds one code per key. The summary code is derived from its entries, with
        // isTemplateRemoveSuccess deciding whether each entry succeeded.
        return new RemoveTemplate.Result(removeTemplateResult,
                RemoveTemplate.SummaryErrorCode.makeSummaryCode(removeTemplateResult.entrySet(), V3PrinterService::isTemplateRemoveSuccess),
                allLogs);
    }

    @Override
    public void cancel() {
        this.printer.cancel();
    }

    @Override
    public boolean startCommunication() {
        return this.printer.startCommunication();
    }

    @Override
    public boolean endCommunication() {
        return this.printer.endCommunication();
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        this.endCommunication();
    }

    /**
     * Switches the port to the network and stores the address in PrinterInfo.
     */
    public void setIpAddress(String ipAddress) {
        this.setPortInformation(PrinterInfo.Port.NET, ipAddress);
    }

    /**
     * Selects classic Bluetooth by MAC address, then hands the adapter to the printer.
     */
    public void setBluetoothAdapter(BluetoothAdapter bluetoothAdapter, String macAddress) {
        this.setPortInformation(PrinterInfo.Port.BLUETOOTH, macAddress);
        this.printer.setBluetooth(bluetoothAdapter);
    }

    /**
     * Selects Bluetooth Low Energy, identifying the printer by its local name, and passes the
     * context, adapter and timeout on to the printer.
     */
    public void setBluetoothAdapter(BluetoothAdapter newValue, Context context, long timeout, String localName) {
        this.setPortInformation(PrinterInfo.Port.BLE, localName);
        this.printer.setBluetoothLowEnergy(context, newValue, timeout);
    }

    /**
     * USB carries no address, so the empty string is ignored by setPortInformation. The return
     * value of getUsbDevice is not used.
     */
    public void setUsbManager(UsbManager usbManager) {
        this.setPortInformation(PrinterInfo.Port.USB, "");
        this.printer.getUsbDevice(usbManager);
    }

    public V3PrinterService(Printer printer) {
        this.printer = printer;
    }

    /**
     * Static forwarders like this one exist so they can be passed as Function<Printer, Pair>
     * method references to runRequestPrinterInfo. Each one returns the printer's result code
     * paired with its value.
     */
    public static Pair<Printer.RequestPrinterInfoResult, ArrayList<PtouchDeviceDependedDataHeader>>
    requestPtouchDeviceDependedDataHeaderListOnPrinter(Printer printer) {
        return printer.requestPtouchDeviceDependedDataHeaderList();
    }

    public static Pair<Printer.RequestPrinterInfoResult, String>
    requestSerialNumberOnPrinter(Printer printer) {
        return printer.requestSerialNumber();
    }

    public static Pair<Printer.RequestPrinterInfoResult, BatteryInfo>
    requestBatteryInfoOnPrinter(Printer printer) {
        return printer.requestBatteryInfo();
    }

    public static Pair<Printer.RequestPrinterInfoResult, ArrayList<PtouchTemplateInfo>>
    requestTemplateInfoListOnPrinter(Printer printer) {
        return printer.requestTemplateInfoList();
    }

    public static Pair<Printer.RequestPrinterInfoResult, String>
    requestBluetoothFirmVersionOnPrinter(Printer printer) {
        return printer.requestBluetoothFirmVersion();
    }

    public static Pair<Printer.RequestPrinterInfoResult, String>
    requestMediaVersionOnPrinter(Printer printer) {
        return printer.requestMediaVersion();
    }

    public static Pair<Printer.RequestPrinterInfoResult, Integer>
    requestIsBootModeOnPrinter(Printer printer) {
        return printer.requestIsBootMode();
    }

    public static Pair<Printer.RequestPrinterInfoResult, String>
    requestSystemReportOnPrinter(Printer printer) {
        return printer.requestSystemReport();
    }

    public static Pair<Printer.RequestPrinterInfoResult, String>
    requestMainFirmVersionOnPrinter(Printer printer) {
        return printer.requestMainFirmVersion();
    }

    public static Pair<Printer.RequestPrinterInfoResult, Integer>
    requestInternalModelFlagOnPrinter(Printer printer) {
        return printer.requestInternalModelFlag();
    }

    /**
     * Copies the list into an array, which is the form the printer's transfer API takes. The
     * returned raw Map links each item to its transfer error code.
     */
    public static Map
    transferBinaryDataOnPrinter(List<ByteBuffer> byteArrays,
                                ProgressTask.Callback callback, Printer printer) {
        return printer.transferBinaryData(byteArrays.toArray(new ByteBuffer[byteArrays.size()]), callback);
    }

    public static Map
    transferTemplateFilesOnPrinter(List<String> paths,
                                   ProgressTask.Callback callback, Printer printer) {
        return printer.transferTemplateFiles(paths.toArray(new String[paths.size()]), callback);
    }

    public static Map
    transferFirmwareFilesOnPrinter(List<String> paths,
                                   ProgressTask.Callback callback, Printer printer) {
        return printer.transferFirmwareFiles(paths.toArray(new String[paths.size()]), callback);
    }

    public static Map
    transferBinaryFilesOnPrinter(List<String> paths,
                                 ProgressTask.Callback callback, Printer printer) {
        return printer.transferBinaryFiles(paths.toArray(new String[paths.size()]), callback);
    }

    public static Map
    transferPrinterConfigurationFilesOnPrinter(List<String> paths,
                                               ProgressTask.Callback callback, Printer printer) {
        return printer.transferPrinterConfigurationFiles(paths.toArray(new String[paths.size()]), callback);
    }

    public static Map
    transferDatabaseFilesOnPrinter(List<String> paths,
                                   ProgressTask.Callback callback, Printer printer) {
        return printer.transferDatabaseFiles(paths.toArray(new String[paths.size()]), callback);
    }

    /**
     * Predicate used by RemoveTemplate.SummaryErrorCode.makeSummaryCode. An entry counts as a
     * success only when its code is NoError.
     */
    public static Boolean isTemplateRemoveSuccess(Map.Entry<Integer, RemoveTemplate.ErrorCode> entry) {
        return entry.getValue() == RemoveTemplate.ErrorCode.NoError;
    }

    /**
     * Takes a raw Map.Entry because the transfer helpers return raw maps. An entry counts as a
     * success only when its value equals Transfer.ErrorCode.NoError.
     */
    public static Boolean isTransferSucceeded(Map.Entry entry) {
        return entry.getValue() == Transfer.ErrorCode.NoError;
    }

    /**
     * Shared body of the transfer methods. getCallerMethodName tags logs with the public transfer
     * method that called this helper. Model detection runs before the argument check, so an empty
     * list still triggers a status read. When both problems occur, InvalidArgument is the code
     * returned.
     */
    private <R, T> Transfer.Result<R> runTransferFiles(
            Function<Printer, Map> function,
            List<T> allPaths, List<R> errorPlaceholder) {
        ArrayList<Log> allLogs = new ArrayList<>();

        RequestPrinterInfoError requestPrinterInfoError = detectModelNameFromPrinterStatus(Logging.getCallerMethodName(), allLogs);

        if (allPaths == null || allPaths.isEmpty()) {
            // errorPlaceholder supplies the keys of the per-item result, each marked Aborted,
            // since nothing was sent.
            return new Transfer.Result<>(Transfer.SummaryErrorCode.InvalidArgument, errorPlaceholder,
                    Transfer.ErrorCode.Aborted, allLogs);
        }

        if (requestPrinterInfoError.getCode() != RequestPrinterInfoErrorCode.NoError) {
            return new Transfer.Result<>(Transfer.SummaryErrorCode.InitializationFailed, errorPlaceholder,
                    Transfer.ErrorCode.Aborted, allLogs);
        }

        Map transferResults = function.apply(this.printer);
        // A null map from the printer gives UnknownError for the summary and for every placeholder
        // key.
        if (transferResults == null) {
            return new Transfer.Result<>(Transfer.SummaryErrorCode.UnknownError, errorPlaceholder,
                    Transfer.ErrorCode.UnknownError, allLogs);
        } else {
            // Otherwise the printer's own map becomes the per-item result, and its entries decide
            // the summary code.
            return new Transfer.Result<>(Transfer.SummaryErrorCode.makeSummaryCode(transferResults.entrySet(), V3PrinterService::isTransferSucceeded),
                    transferResults, allLogs);
        }
    }

    /**
     * Shared body of the info requests. On a detection failure it returns the detection error, and
     * the value is null.
     */
    private <T> RequestPrinterInfoResult<T> runRequestPrinterInfo(
            String methodName, Function<Printer, Pair<Printer.RequestPrinterInfoResult, T>> function
    ) {
        ArrayList<Log> allLogModel = new ArrayList<>();
        RequestPrinterInfoError requestPrinterInfoError = detectModelNameFromPrinterStatus(methodName, allLogModel);

        if (requestPrinterInfoError.getCode() != RequestPrinterInfoErrorCode.NoError) {
            return new RequestPrinterInfoResult<>(null, requestPrinterInfoError);
        }

        // The logs from this call go into allLogModel, which detection emptied when it succeeded.
        Pair<Printer.RequestPrinterInfoResult, T> result = function.apply(printer);
        RequestPrinterInfoError convertedError = new RequestPrinterInfoError(
                V4RequestPrinterInfoErrorCodeForV3(result.first),
                allLogModel, Log.Companion.pickMainLogString(allLogModel));

        // The value is passed on only when the mapped code is NoError. Otherwise the caller gets
        // null along with the error.
        if (convertedError.getCode() == RequestPrinterInfoErrorCode.NoError) {
            return new RequestPrinterInfoResult<>(result.second, convertedError);
        } else {
            return new RequestPrinterInfoResult<>(null, convertedError);
        }
    }

    private PrintError printerErrorWithLogs(PrintError.ErrorCode errorCode, List<Log> allLogs) {
        // pickMainLog chooses which log in the list becomes the error's main log. The full list is
        // attached as well.
        return new PrintError(errorCode, Log.Companion.pickMainLog(allLogs), allLogs);
    }

    private void setNewGlobalLogging(String methodName, List<Log> allLogs) {
        // Installs parseNumericErrorCode so that numeric codes reported by the printer library
        // show up in logs as PrintError IDs, then adds this list as a log callback.
        Logging.setNewGlobalLogging(methodName, V3PrinterService::parseNumericErrorCode);
        Logging.addCallback(allLogs::add);
    }

    private void sendLogWithLevelV4(Log.Level level, String messageEn, int ID, String fileName, int sourceLine) {
        Logging.sendLogWithLevelV4(level, messageEn, ID, fileName, sourceLine);
    }

    /**
     * Converts only the errorCode field of the status. The status must not be null.
     */
    private PrintError.ErrorCode createPrintError(com.obvovan.ptouch.sdk.PrinterStatus status) {
        return TransferPrinterStatus.parsePrintErrorCode(status.errorCode);
    }

    /**
     * Checks the path, then sends the file. A failure is returned as a PrintError code rather than
     * thrown.
     */
    private PrintError.ErrorCode callSendPRNFile(String path) {
        if (path == null || path.isEmpty()) {
            sendLogWithLevelV4(Log.Level.Error, "The path is null or empty.", PrintError.ErrorCode.FilepathURLError.getID(), Logging.getCurrentFileName(), Logging.getCurrentLine());
            return PrintError.ErrorCode.FilepathURLError;
        }

        return this.createPrintError(this.printer.sendBinaryFile(path));
    }

    /**
     * The checks run in this order: path, then pages, then settings. Each failure logs once and
     * returns its own code without touching the printer.
     */
    private PrintError.ErrorCode callPrintPDF(String path, int[] pages, PrintSettings printSettings) {
        if (path == null || path.isEmpty()) {
            PrintError.ErrorCode errorCode = PrintError.ErrorCode.FilepathURLError;
            sendLogWithLevelV4(Log.Level.Error, "The path is null or empty.", errorCode.getID(), Logging.getCurrentFileName(), Logging.getCurrentLine());
            return errorCode;
        }

        if (pages == null || pages.length == 0) {
            PrintError.ErrorCode errorCode = PrintError.ErrorCode.PDFPageError;
            sendLogWithLevelV4(Log.Level.Error, "The pages is null or empty.", errorCode.getID(), Logging.getCurrentFileName(), Logging.getCurrentLine());
            return errorCode;
        }

        if (printSettings == null) {
            PrintError.ErrorCode errorCode = PrintError.ErrorCode.PrintSettingsError;
            sendLogWithLevelV4(Log.Level.Error, "The print settings is null or empty.", errorCode.getID(), Logging.getCurrentFileName(), Logging.getCurrentLine());
            return errorCode;
        }

        boolean isPrintError = false;
        com.obvovan.ptouch.sdk.PrinterStatus status = null;

        boolean isSetSucceed = this.setPrintSettings(printSettings);
        if (!isSetSucceed) {
            // When the printer rejects the settings, the error is read from the static
            // Printer.getResult().
            status = Printer.getResult();
            return this.createPrintError(status);
        }

        // Copies are printed by repeating the pages, one copy per pass
        PrinterInfo printerInfo = this.printer.getPrinterInfo();
        int numberOfCopies = printerInfo.numberOfCopies;
        // PrinterInfo keeps numberOfCopies at 1 after this method returns.
        printerInfo.numberOfCopies = 1;
        this.printer.setPrinterInfo(printerInfo);

        int receivedPage = 0;

        for (int i = 0; i < numberOfCopies; ++i) {
            for (int printPageNumber : pages) {
                // Pages {2, 5} with 3 copies make six calls, printing pages 2, 5, 2, 5, 2, 5 with
                // running indices 0 to 5 and a total of 6. The counter carries on across copies.
                status = this.printer.printPdfPage(path, printPageNumber, receivedPage++, pages.length * numberOfCopies);
                if (status.errorCode != PrinterInfo.ErrorCode.ERROR_NONE) {
                    isPrintError = true;
                    break;
                }
            }

            // Leaves the copy loop too, so the status returned is that of the failing page.
            if (isPrintError) {
                break;
            }
        }

        return this.createPrintError(status);
    }

    /**
     * Shared body of the image and file prints. It applies the settings, then runs the supplied
     * printer call.
     */
    private PrintError.ErrorCode setPrintSettingsAndCallPrintImage(PrintSettings printSettings, Callable<com.obvovan.ptouch.sdk.PrinterStatus> printFunction) {
        if (printSettings == null) {
            PrintError.ErrorCode errorCode = PrintError.ErrorCode.PrintSettingsError;
            sendLogWithLevelV4(Log.Level.Error, "The print settings is null.", errorCode.getID(), Logging.getCurrentFileName(), Logging.getCurrentLine());
            return errorCode;
        }

        boolean isSetSucceed = this.setPrintSettings(printSettings);
        if (!isSetSucceed) {
            com.obvovan.ptouch.sdk.PrinterStatus status = Printer.getResult();
            return this.createPrintError(status);
        }

        com.obvovan.ptouch.sdk.PrinterStatus status;
        try {
            status = printFunction.call();
        } catch (Exception e) {
            status = null;
            e.printStackTrace();
        }

        if (status == null) {
            PrintError.ErrorCode errorCode = PrintError.ErrorCode.UnknownError;
            sendLogWithLevelV4(Log.Level.Error, "Unexpected error.", errorCode.getID(), Logging.getCurrentFileName(), Logging.getCurrentLine());
            return errorCode;
        }

        return this.createPrintError(status);
    }

    /**
     * Wraps the settings in GeneralPrintSettings, maps them onto the current PrinterInfo, and
     * returns whether the printer accepted the updated info.
     */
    private boolean setPrintSettings(PrintSettings printSettings) {
        GeneralPrintSettings generalPrintSettings = new GeneralPrintSettings(printSettings);
        PrinterInfo printerInfo = this.printer.getPrinterInfo();
        TransferPrintSettings.transferSettings(generalPrintSettings, printerInfo);
        return this.printer.setPrinterInfo(printerInfo);
    }

    /**
     * Registers allLogModel as the sink, reads the status, and on success writes the converted
     * model into PrinterInfo.
     */
    private RequestPrinterInfoError detectModelNameFromPrinterStatus(String methodName, List<Log> allLogModel) {
        setNewGlobalLogging(methodName, allLogModel);
        GetStatusResult getStatusResult = this.getStatus();

        if (getStatusResult.getError().getCode() != GetStatusError.ErrorCode.NoError) {
            // A failed status read is reported as ConnectionFailed, together with the logs from
            // that read.
            return new RequestPrinterInfoError(RequestPrinterInfoErrorCode.ConnectionFailed,
                    allLogModel, Log.Companion.pickMainLogString(allLogModel));
        }

        PrinterInfo printerInfo = this.printer.getPrinterInfo();
        printerInfo.printerModel = TransferUtilityKt.convertPrinterModel(getStatusResult.getPrinterStatus().getModel());
        this.printer.setPrinterInfo(printerInfo);
        // Drops the status-read logs, so callers that keep this list as their sink only collect
        // logs from later steps.
        allLogModel.clear();

        return new RequestPrinterInfoError(RequestPrinterInfoErrorCode.NoError, allLogModel, Log.Companion.pickMainLogString(allLogModel));
    }

    /**
     * Maps the printer library's info result onto this package's codes. UNKNOWN and any value not
     * listed both become UnknownError.
     */
    private RequestPrinterInfoErrorCode V4RequestPrinterInfoErrorCodeForV3(Printer.RequestPrinterInfoResult v3ErrorCode) {
        switch (v3ErrorCode) {
            case SUCCESS:
                return RequestPrinterInfoErrorCode.NoError;
            case CONNECTIONERROR:
                return RequestPrinterInfoErrorCode.ConnectionFailed;
            case UNSUPPORT:
                return RequestPrinterInfoErrorCode.Unsupported;
            case UNKNOWN:
                return RequestPrinterInfoErrorCode.UnknownError;
            default:
                return RequestPrinterInfoErrorCode.UnknownError;
        }
    }

    private static int parseNumericErrorCode(int errorCode) {
        // Turns the numeric ID into a PrinterInfo.ErrorCode, then into a PrintError.ErrorCode, and
        // returns that code's ID for the log.
        PrinterInfo.ErrorCode codeAsErrorCode = PrinterInfo.ErrorCode.valueFromID(errorCode);
        PrintError.ErrorCode printError = TransferPrinterStatus.parsePrintErrorCode(codeAsErrorCode);
        return printError.getID();
    }

    /**
     * Sets the port, stores info in the field that matches it, and writes the info back to the
     * printer. Fields belonging to other ports are left untouched.
     */
    private void setPortInformation(PrinterInfo.Port port, String info) {
        PrinterInfo printerInfo = this.printer.getPrinterInfo();
        printerInfo.port = port;

        switch (port) {
            case USB:
                break;
            case NET:
                printerInfo.ipAddress = info;
                break;
            case BLUETOOTH:
                printerInfo.macAddress = info;
                break;
            case BLE:
                printerInfo.setLocalName(info);
                break;
        }

        this.printer.setPrinterInfo(printerInfo);
    }
}
