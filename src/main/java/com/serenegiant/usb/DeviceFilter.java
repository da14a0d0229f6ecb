/*
 * getDeviceFilters turns a filter xml resource into DeviceFilter objects, and callers test a
 * UsbDevice against each one with matches. The vendor and product ids must match first. After
 * that, either the device-level class triple or the triple of any one interface must match. A
 * filter whose five fields are all -1 matches every device.
 */
package com.serenegiant.usb;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * One &lt;usb-device&gt; entry of a device filter xml resource. An attribute left out (-1) matches any value.
 */
public final class DeviceFilter {
    private static final String TAG = "DeviceFilter";

    public final int mVendorId;
    public final int mProductId;
    public final int mClass;
    public final int mSubclass;
    public final int mProtocol;

    public DeviceFilter(int vendorId, int productId, int clasz, int subclass, int protocol) {
        mVendorId = vendorId;
        mProductId = productId;
        mClass = clasz;
        mSubclass = subclass;
        mProtocol = protocol;
    }

    /**
     * Reads every usb-device element of the xml resource; attributes are decimal or 0x-prefixed hex.
     */
    public static List<DeviceFilter> getDeviceFilters(Context context, int deviceFilterXmlId) {
        List<DeviceFilter> filters = new ArrayList<>();
        // A null context gives an empty list instead of an exception.
        if (context == null) return filters;
        // try-with-resources closes the parser however the loop ends.
        try (XmlResourceParser parser = context.getResources().getXml(deviceFilterXmlId)) {
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && "usb-device".equals(parser.getName())) {
                    filters.add(new DeviceFilter(attr(parser, "vendor-id"), attr(parser, "product-id"),
                            attr(parser, "class"), attr(parser, "subclass"), attr(parser, "protocol")));
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            Log.e(TAG, "getDeviceFilters " + e);
        }
        return filters;
    }

    private static int attr(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        // A missing or empty attribute becomes -1, the wildcard.
        if (value == null || value.isEmpty()) return -1;
        // For example, "0x1A86" parses as hex to 6790, while "1155" stays 1155.
        return value.startsWith("0x") || value.startsWith("0X")
                ? Integer.parseInt(value.substring(2), 16) : Integer.parseInt(value);
    }

    private boolean matches(int clasz, int subclass, int protocol) {
        // Each of class, subclass and protocol passes when the filter holds -1 for it or the value
        // is equal.
        return (mClass == -1 || clasz == mClass)
                && (mSubclass == -1 || subclass == mSubclass)
                && (mProtocol == -1 || protocol == mProtocol);
    }

    /** True when the ids match and the device class, or the class of one of its interfaces, matches. */
    public boolean matches(UsbDevice device) {
        if (mVendorId != -1 && device.getVendorId() != mVendorId) return false;
        if (mProductId != -1 && device.getProductId() != mProductId) return false;
        // The device-level class is tried first; failing that, each interface is tried in turn.
        // This way a filter on an interface class still matches a device that declares its class
        // per interface.
        if (matches(device.getDeviceClass(), device.getDeviceSubclass(), device.getDeviceProtocol())) return true;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (matches(intf.getInterfaceClass(), intf.getInterfaceSubclass(), intf.getInterfaceProtocol())) return true;
        }
        return false;
    }
}
