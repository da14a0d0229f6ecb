/*
 * Keeps one shared USBMonitor-backed helper per process that lists attached USB video devices and
 * resolves a device chosen by a caller. The monitor is created and registered during construction,
 * using the default device filter resource; its connection callbacks only log. getCameraList takes
 * a fresh snapshot of attached cameras, stores it in deviceList and returns it as JSON.
 * parseTargetDevice looks up a JSON-described device in that stored snapshot, so getCameraList has
 * to run first for a lookup to succeed.
 */
package com.jiangdg.media.camera

import android.annotation.SuppressLint
import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import com.zenvitra.realname.web.R
import com.google.gson.Gson
import com.jiangdg.media.utils.Logger
import com.jiangdg.media.utils.Utils
import com.serenegiant.usb.DeviceFilter
import com.serenegiant.usb.USBMonitor
import java.io.Serializable

class UvcCameraDataUtil(context: Context) {
    companion object {
        private const val TAG = "UvcCameraHelper"
        @SuppressLint("StaticFieldLeak")
        private var instance: UvcCameraDataUtil? = null
        /**
         * Double-checked creation under a class lock: only the context passed on the first call is
         * used, and later contexts are ignored.
         */
        fun getInstance(ctx: Context): UvcCameraDataUtil {
            if (instance == null) {
                synchronized(UvcCameraDataUtil::class) {
                    if (instance == null) {
                        instance = UvcCameraDataUtil(ctx)
                    }
                }
            }
            return instance!!
        }
    }
    data class NewUsbDevice(
        val productName: String?,
        val deviceName: String?,
        val deviceId :Int?
    ):Serializable
    private var mUsbMonitor: USBMonitor? = null
    private var mContext: Context? = null
    private var deviceList: MutableList<NewUsbDevice>? = null;
    init {
        mContext = context.applicationContext
        mUsbMonitor = USBMonitor(context, object : USBMonitor.OnDeviceConnectListener {
            override fun onAttach(device: UsbDevice?) {
                Logger.i(TAG, "onAttach $device")
            }

            override fun onDetach(device: UsbDevice?) {
                Logger.i(TAG, "onDetach $device")
            }

            override fun onConnect(
                device: UsbDevice?,
                ctrlBlock: USBMonitor.UsbControlBlock?,
                createNew: Boolean
            ) {
                Logger.i(TAG, "onConnect $device")
            }

            override fun onDisconnect(device: UsbDevice?, ctrlBlock: USBMonitor.UsbControlBlock?) {
                Logger.i(TAG, "onDisconnect $device")
            }

            override fun onCancel(device: UsbDevice?) {
                Logger.i(TAG, "onCancel $device")
            }
        })
        // The filter is applied before register() so that monitoring starts with it already in
        // place.
        val filters = DeviceFilter.getDeviceFilters(context, R.xml.default_device_filter)
        mUsbMonitor?.deviceFilter = filters
        register()
    }

    private fun register() {
        // Makes repeated register calls a no-op while the monitor is already registered.
        if (mUsbMonitor?.isRegistered == true) {
            return
        }
        mUsbMonitor?.register()
        if (Utils.debugCamera) {
            Logger.i(TAG, "register uvc device monitor")
        }
    }

    fun unRegister() {
        if (mUsbMonitor?.isRegistered == false) {
            return
        }
        mUsbMonitor?.unregister()
        if (Utils.debugCamera) {
            Logger.i(TAG, "unRegister uvc device monitor")
        }
    }


    /**
     * getUsbDeviceList returns cameras plus devices matching the default filter, so filtering
     * again here keeps only video devices. With no monitor list or no cameras, deviceList ends up
     * empty and the result is "[]".
     */
    fun getCameraList():String{
        var cameraList =  getUsbDeviceList()
            ?.filter {
                isUsbCamera(it)
            }
        deviceList?.clear();
        deviceList = mutableListOf<NewUsbDevice>();
        cameraList?.forEach {
            deviceList!!.add(NewUsbDevice(it.productName,it.deviceName,it.deviceId));
        }
        var result = Gson().toJson(deviceList);
        Logger.d(TAG,result);
        return Gson().toJson(deviceList)
    }

    /**
     * Only deviceId is compared. If parsing fails, device stays null and no entry matches.
     * Kotlin's nullable toString then returns the text "null" rather than a null reference, which
     * is also what happens when getCameraList has not run yet.
     */
    fun parseTargetDevice(jsonStr:String):String?{
        Logger.d(TAG,jsonStr);
        var device:NewUsbDevice?=null;
        try {
            device = Gson().fromJson(jsonStr,NewUsbDevice::class.java);
        }catch (e:Exception){
            Logger.d(TAG,"parseTargetDevice ${e}");
        }
        val targetDevice = deviceList?.find {
            it.deviceId == device?.deviceId
        };
        Logger.d(TAG,"parseTargetDevice ${device}");
        return targetDevice?.deviceId.toString();
    }

    /**
     * With resId set, a device must also match the product and vendor IDs in that resource. For
     * example, a video-class device whose vendor ID is absent from the resource's filters is
     * dropped.
     */
    private fun getUsbDeviceList(resId: Int? = null): List<UsbDevice>? {
        val usbDevList = mUsbMonitor?.deviceList
        usbDevList ?: return null
        val list = ArrayList<UsbDevice>()
        val filterList = if (resId == null) null
        else DeviceFilter.getDeviceFilters(mContext, resId)
        // traverse USB device list
        val filterUsbDevList = usbDevList.filter {
            // UVC camera or a device from the default filter
            isUsbCamera(it) || isFilterDevice(it)
        }
        if (filterList == null) {
            list.addAll(filterUsbDevList)
        } else {
            filterUsbDevList.forEach { dev ->
                // whether matches for specific USB device or not
                val filterDev = filterList.find { filter ->
                    filter.mProductId == dev?.productId && filter.mVendorId == dev.vendorId
                }
                if (filterDev != null) {
                    list.add(dev)
                }
            }
        }
        return list
    }

    /**
     * A device with class USB_CLASS_MISC is a composite device that declares its class per
     * interface, so its interfaces are scanned. A camera reporting MISC with one interface of
     * class USB_CLASS_VIDEO returns true through the non-local return inside repeat.
     */
    private fun isUsbCamera(device: UsbDevice?): Boolean {
        Logger.i(TAG,"isUsbCamera ${device?.deviceClass}")
        return when (device?.deviceClass) {
            UsbConstants.USB_CLASS_VIDEO -> true
            UsbConstants.USB_CLASS_MISC -> {
                repeat(device.interfaceCount) { index ->
                    val usbInterface = device.getInterface(index)
                    if (usbInterface.interfaceClass == UsbConstants.USB_CLASS_VIDEO) {
                        return true
                    }
                }
                false
            }
            else -> false
        }
    }

    /**
     * The filter XML is re-read for every device checked. A match needs both the product ID and
     * the vendor ID to be equal, and a null device never matches.
     */
    private fun isFilterDevice(usbDevice: UsbDevice?): Boolean {
        val deviceFilters = DeviceFilter.getDeviceFilters(mContext, R.xml.default_device_filter)
        return deviceFilters.any {
            usbDevice != null && it.mProductId == usbDevice.productId && it.mVendorId == usbDevice.vendorId
        }
    }


}
