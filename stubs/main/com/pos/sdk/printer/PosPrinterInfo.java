// Stand-in for the terminal SDK's printer description (com.pos.sdk.printer.PosPrinterInfo): public fields only.
package com.pos.sdk.printer;

public class PosPrinterInfo {
    public int mPixelX;
    public int mHavePaper;
}
