package com.renletro.common;

/**
 * Print helper handle; PrinterService keeps a field of this type.
 */
public class PrintHelper {
}
