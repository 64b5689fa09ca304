/*
 * Declares the operations a printer service offers. Print and send calls report through PrintError
 * and status through GetStatusResult. Configuration reports through its own request and update
 * results, and information requests through RequestPrinterInfoResult, typed by the value read.
 * Transfers and template removal return their own result types. PrinterExample opens with
 * startCommunication and closes with endCommunication around every other call.
 */
package com.obvovan.sdk.lmprinter;

import com.obvovan.ptouch.sdk.BatteryInfo;
import com.obvovan.ptouch.sdk.PtouchDeviceDependedDataHeader;
import com.obvovan.ptouch.sdk.PtouchTemplateInfo;
import com.obvovan.ptouch.sdk.RemoveTemplate;
import com.obvovan.sdk.lmprinter.setting.ITemplatePrintSettings;
import com.obvovan.sdk.lmprinter.setting.PrintSettings;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import z7.a_2;

/**
 * Everything a connected printer offers: printing, raw data, templates, configuration, information
 * requests, transfers and template removal.
 */
public interface PrinterService {
    PrintError printImage(Bitmap bitmap, PrintSettings printSettings);
    PrintError printImageWithClosures(List<a_2> closures, PrintSettings printSettings);
    PrintError printImage(String path, PrintSettings printSettings);
    PrintError printImage(List<String> paths, PrintSettings printSettings);
    PrintError printPDF(String path, PrintSettings printSettings);
    PrintError printPDF(List<String> paths, PrintSettings printSettings);
    /**
     * pages selects pages within one file, while the list overloads take whole files instead.
     */
    PrintError printPDF(String path, int[] pages, PrintSettings printSettings);
    PrintError sendPRNFile(String path);
    PrintError sendPRNFile(List<String> paths);
    PrintError sendRawData(byte[] data);
    GetStatusResult getStatus();
    /**
     * key is a boxed Integer, so callers can pass null; it names a template by the key it is
     * stored under on the printer.
     */
    PrintError printTemplate(Integer key, ITemplatePrintSettings printSettings, ArrayList<TemplateObjectReplacer> replacementTexts);
    PrinterConfigRequestResult requestPrinterConfig(PrinterConfigRequestOrder order);
    PrinterConfigUpdateResult updatePrinterConfig(PrinterConfigUpdateOrder order);
    RequestPrinterInfoResult<ArrayList<PtouchDeviceDependedDataHeader>> requestPtouchDeviceDependedDataHeaderList();
    RequestPrinterInfoResult<ArrayList<PtouchTemplateInfo>> requestTemplateInfoList();
    RequestPrinterInfoResult<Integer> requestIsBootMode();
    RequestPrinterInfoResult<Integer> requestInternalModelFlag();
    RequestPrinterInfoResult<String> requestMainFirmVersion();
    RequestPrinterInfoResult<String> requestBluetoothFirmVersion();
    RequestPrinterInfoResult<String> requestMediaVersion();
    RequestPrinterInfoResult<String> requestSerialNumber();
    RequestPrinterInfoResult<String> requestSystemReport();
    RequestPrinterInfoResult<BatteryInfo> requestBatteryInfo();
    Transfer.Result<String> transferTemplateFiles(List<String> paths, PrinterDriver.TransferProgressCallback<String> callback);
    Transfer.Result<String> transferBinaryFiles(List<String> paths, PrinterDriver.TransferProgressCallback<String> callback);
    /**
     * Buffers have no path, so the progress and result keys are Integers here, where file
     * transfers use String paths.
     */
    Transfer.Result<Integer> transferBinaryData(List<ByteBuffer> byteArrays, PrinterDriver.TransferProgressCallback<Integer> callback);
    Transfer.Result<String> transferFirmwareFiles(List<String> paths, PrinterDriver.TransferProgressCallback<String> callback);
    Transfer.Result<String> transferPrinterConfigurationFiles(List<String> paths, PrinterDriver.TransferProgressCallback<String> callback);
    Transfer.Result<String> transferDatabaseFiles(List<String> paths, PrinterDriver.TransferProgressCallback<String> callback);
    /**
     * Takes several keys in one call; the example mixes a stored key with an absent one and also
     * sends an empty list.
     */
    RemoveTemplate.Result removeTemplateWithKeys(List<Integer> keys);
    void cancel();
    /**
     * Returns only a boolean, with no error code or logs; the example prints it in place of a
     * code.
     */
    boolean startCommunication();
    boolean endCommunication();
}
