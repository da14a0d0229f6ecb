/*
 * Provides printing as a lazily created singleton that forwards every call to a PrinterHelper. The
 * constructor wires the helper to a PrinterSupport initialised with the base class's context and
 * device model. Append, print, template and settings calls all pass straight through with their
 * arguments unchanged. When the helper is absent, int methods return -1 (except getPrinterStatus,
 * which returns 2), boolean methods return false and void methods do nothing.
 */
package com.cylalix.smartpos.tysmartposapi.impl;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;

import com.cylalix.smartpos.support.printer.PrinterSupport;
import com.cylalix.smartpos.tysmartposapi.base.BasePos;
import com.cylalix.smartpos.tysmartposapi.inner.helper.PrinterHelper;
import com.cylalix.smartpos.tysmartposapi.modules.printer.PrintElement;
import com.cylalix.smartpos.tysmartposapi.modules.printer.PrinterDevice;
import com.cylalix.smartpos.tysmartposapi.modules.printer.PrinterInitListener;
import com.cylalix.smartpos.tysmartposapi.modules.printer.PrinterListener;

import java.util.Map;

/**
 * PrinterDeviceImpl: provide the methods  of printing
 * use mPrinterHelper to call different printing api
 */
public class PrinterDeviceImpl extends BasePos implements PrinterDevice {

    private final String TAG = "PrinterDeviceImpl";
    /**
     * Holds the instance created on the first getInstance call.
     */
    private static PrinterDeviceImpl printerDevice = null;
    /**
     * Assigned once in the constructor from PrinterHelper.getInstance, which receives the context
     * available at that moment.
     */
    private final PrinterHelper mPrinterHelper;

    public static Map<String,String> printerMap;

    private PrinterDeviceImpl() {

        // Order matters: the helper is obtained with the current context before a PrinterSupport
        // is attached to it. Calls that need printer support only work after setPrinterSupport.
        mPrinterHelper = PrinterHelper.getInstance(getContext());

        PrinterSupport printerSupport = new PrinterSupport();
        // The support object is initialised with the same context plus the model from BasePos
        // before it is attached to the helper.
        printerSupport.init(getContext(),getModel());
        mPrinterHelper.setPrinterSupport(printerSupport);
    }

    /**
     * single instance
     *
     * @return PrinterDeviceImpl instance
     */
    public static PrinterDeviceImpl getInstance() {
        // Double-checked locking, as in PosTerminalImpl. The outer test avoids the lock once the
        // instance exists, and the inner test prevents a second construction by a thread that
        // raced past the first check.
        if (printerDevice == null) {
            synchronized (PrinterDeviceImpl.class) {
                if (printerDevice == null) {
                    printerDevice = new PrinterDeviceImpl();
                }
            }
        }

        return printerDevice;
    }

    /**
     * @param barcodeLength  : barcode length
     * @param barcodeContent : barcode content
     */
    @Override
    public void appendBarcode(int barcodeLength, String barcodeContent) {
        if(mPrinterHelper != null){
            mPrinterHelper.appendBarcode(barcodeLength, barcodeContent);
        }
    }

    /**
     * @param bitmap : bitmap object
     */
    @Override
    public void appendBitmap(Bitmap bitmap) {
        if(mPrinterHelper != null){
            mPrinterHelper.appendBitmap(bitmap);
        }
    }

    /**
     * @param printElement : printer element
     */
    @Override
    public void appendPrintElement(PrintElement printElement) {
        if(mPrinterHelper != null){
            mPrinterHelper.appendPrintElement(printElement);
        }
    }

    /**
     * @param scriptContent : script content
     */
    @Override
    public void appendScript(String scriptContent) {
        if(mPrinterHelper != null){
            mPrinterHelper.appendScript(scriptContent);
        }
    }

    /**
     * @param text : text info
     */
    @Override
    public void appendText(String text) {
        if(mPrinterHelper != null){
            mPrinterHelper.appendText(text);
        }
    }

    /**
     * @param feedLine : num of line to feed
     * @return feed pager result
     */
    @Override
    public int feedPaper(int feedLine) {

        if(mPrinterHelper != null){
            return mPrinterHelper.feedPaper(feedLine);
        }
        // -1 signals that no helper is available; printBarcode, printBitmap, printText and
        // startPrintElement use the same value.
        return -1;
    }

    /**
     * @return printer status
     */
    @Override
    public int getPrinterStatus() {

        if(mPrinterHelper != null){
            return mPrinterHelper.getPrinterStatus();
        }
        // With no helper the status is reported as 2, unlike the -1 used by the other
        // int-returning methods.
        return 2;
    }

    @Override
    public boolean initPrinter(final PrinterInitListener listener) {

        if(mPrinterHelper != null){
            // When there is no helper, false is returned and the listener is never handed on, so
            // it receives no callback from this class.
            return mPrinterHelper.initPrinter(listener);
        }
        return false;
    }

    @Override
    public int printBarcode(int type, String content) {

        if(mPrinterHelper != null){
            return mPrinterHelper.printBarcode(type, content);
        }
        return -1;
    }

    @Override
    public int printBitmap(Bitmap bitmap) {

        if(mPrinterHelper != null){
            return mPrinterHelper.printBitmap(bitmap);
        }

        return -1;
    }

    @Override
    public void printCustomTemplate(final Map<String, String> paramsMap, final String path,
                        final String jsonFont, final int printAmount, final PrinterListener listener) {

        // All template arguments go to the helper unchanged. The method returns nothing, so
        // outcomes can only reach the caller through the listener, which is not handed on when the
        // helper is absent.
        if(mPrinterHelper != null){
            mPrinterHelper.printCustomTemplate(paramsMap,path, jsonFont,printAmount, listener);
        }

    }

    @Override
    public void printTemplate(Map params, String templateID, int templateType, int id_pid, int version, PrinterListener listener) {

        if(mPrinterHelper != null){
            // The raw Map type means the key and value types of params are not checked at compile
            // time.
            mPrinterHelper.printTemplate(params, templateID, templateType, id_pid, version, listener);
        }
    }

    /**
     * @param content : text info
     * @return print result
     */
    @Override
    public int printText(String content) {

        if(mPrinterHelper != null){
            return mPrinterHelper.printText(content);
        }
        return -1;
    }

    @Override
    public void releasePrinter() {

        if(mPrinterHelper != null) {
            mPrinterHelper.releasePrinter();
        }
    }

    @Override
    public void setLineSpace(int lineSpace) {

        if(mPrinterHelper != null){
            mPrinterHelper.setLineSpace(lineSpace);
        }
    }

    /**
     * set printer parameters
     *
     * @param printerParams : print  parameters
     */
    @Override
    public boolean setPrinterParameters(Bundle printerParams) {
        // Starts false so that a missing helper reports failure; the helper's method is named
        // setPrintParameters.
        boolean ret = false;
        if(mPrinterHelper != null){
            ret =  mPrinterHelper.setPrintParameters(printerParams);
        }
        return ret;
    }

    @Override
    public void setTypeface(Typeface typeface) {

        if(mPrinterHelper != null){
            mPrinterHelper.setTypeface(typeface);
        }
    }

    @Override
    public void startPrint(PrinterListener listener) {
        if(mPrinterHelper != null){
            mPrinterHelper.startPrint(listener);
        }
    }

    /**
     * @return result
     */
    @Override
    public int startPrintElement() {

        if(mPrinterHelper != null){

            // Returns the helper's code directly; -1 below means there is no helper.
            return mPrinterHelper.startPrintElement();
        }
        return -1;
    }


}
