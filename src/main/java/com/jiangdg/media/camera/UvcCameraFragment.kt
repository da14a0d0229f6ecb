/*
 * Finds a USB camera, shows its live frames and saves one picture on a button tap, then ends the
 * host activity with the path or an error. onCreateView builds an ImageView preview and the
 * capture button. onViewCreated registers a USBMonitor, picks the device and asks for permission.
 * onConnect then opens the camera and streams frames into the preview. takePicture writes a JPEG
 * to the external cache folder. Every outcome goes through finishWith to
 * UvcCameraActivity.finishWithResult, and onDestroyView releases the camera, the USB connection
 * and the monitor.
 */
package com.jiangdg.media.camera

import android.app.Fragment
import android.hardware.usb.UsbDevice
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.jiangdg.media.activity.UvcCameraActivity
import com.jiangdg.media.utils.Logger
import com.serenegiant.usb.DeviceFilter
import com.serenegiant.usb.USBMonitor
import com.serenegiant.usb.UVCCamera
import com.zenvitra.realname.web.R
import com.zenvitra.realname.web.databinding.FragmentUvcCameraBinding
import java.io.File
import java.io.IOException

/** Opens the USB camera, shows its preview and takes a picture with the capture button. */
@Suppress("DEPRECATION")
class UvcCameraFragment : Fragment(), USBMonitor.OnDeviceConnectListener {
    private var binding: FragmentUvcCameraBinding? = null
    private var previewView: ImageView? = null
    private var usbMonitor: USBMonitor? = null
    /**
     * Kept separately from the camera so onDestroyView can close the USB connection even when
     * opening the camera failed.
     */
    private var ctrlBlock: USBMonitor.UsbControlBlock? = null
    private var camera: UVCCamera? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = FragmentUvcCameraBinding.inflate(inflater, container, false)
        binding = b
        previewView = ImageView(activity).also {
            b.cameraViewContainer.addView(it, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        b.captureBtn.setOnClickListener { takePicture() }
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val monitor = USBMonitor(activity, this)
        usbMonitor = monitor
        monitor.deviceFilter = DeviceFilter.getDeviceFilters(activity, R.xml.default_device_filter)
        monitor.register()
        val target = arguments?.getString(ARG_DEVICE_ID)
        // With no target the first listed device wins; otherwise ids compare as decimal text, so
        // the argument "1003" matches only a device whose deviceId is 1003.
        val device = monitor.deviceList.firstOrNull { target == null || it.deviceId.toString() == target }
        if (device == null) {
            finishWith(null, "no usb camera")
            return
        }
        // The camera is not opened here but later, in onConnect; onCancel ends the activity with
        // an error instead.
        monitor.requestPermission(device)
    }

    override fun onConnect(device: UsbDevice?, ctrlBlock: USBMonitor.UsbControlBlock?, createNew: Boolean) {
        Logger.i(TAG, "onConnect ${device?.deviceName}")
        // Stored before open so that a failed open still leaves the connection for onDestroyView
        // to close.
        this.ctrlBlock = ctrlBlock
        val uvcCamera = UVCCamera()
        try {
            uvcCamera.open(ctrlBlock)
        } catch (e: IOException) {
            finishWith(null, "open camera failed: ${e.message}")
            // camera stays null on this path, so a later tap on the capture button does nothing.
            return
        }
        camera = uvcCamera
        // Each frame replaces the preview bitmap; after previewView is gone the safe call skips
        // the update.
        uvcCamera.setFrameCallback { frame -> previewView?.setImageBitmap(frame) }
        uvcCamera.startPreview()
    }

    override fun onCancel(device: UsbDevice?) {
        finishWith(null, "usb permission denied")
    }

    override fun onAttach(device: UsbDevice?) {
        Logger.i(TAG, "onAttach ${device?.deviceName}")
    }

    override fun onDetach(device: UsbDevice?) {
        Logger.i(TAG, "onDetach ${device?.deviceName}")
    }

    override fun onDisconnect(device: UsbDevice?, ctrlBlock: USBMonitor.UsbControlBlock?) {
        Logger.i(TAG, "onDisconnect ${device?.deviceName}")
    }

    private fun takePicture() {
        // Until onConnect has opened a camera, a tap is ignored rather than reported.
        val uvcCamera = camera ?: return
        // The millisecond timestamp makes the name unique per capture, as in uvc_<millis>.jpg.
        val file = File(activity.externalCacheDir, "uvc_${System.currentTimeMillis()}.jpg")
        try {
            uvcCamera.captureImage(file.absolutePath)
            finishWith(file.absolutePath, null)
        } catch (e: IOException) {
            finishWith(null, "capture failed: ${e.message}")
        }
    }

    /**
     * The type is always "image"; when the host is not UvcCameraActivity the result is dropped and
     * nothing finishes.
     */
    private fun finishWith(path: String?, error: String?) {
        (activity as? UvcCameraActivity)?.finishWithResult(path, TYPE_IMAGE, error)
    }

    /**
     * The camera is closed before the USB connection it runs on, and the monitor is unregistered
     * last so no late connect events arrive.
     */
    override fun onDestroyView() {
        camera?.close()
        camera = null
        ctrlBlock?.close()
        ctrlBlock = null
        usbMonitor?.unregister()
        binding = null
        super.onDestroyView()
    }

    companion object {
        private const val TAG = "UvcCameraFragment"
        private const val ARG_DEVICE_ID = "device_id"
        private const val TYPE_IMAGE = "image"

        /**
         * A null id is stored as null, and onViewCreated then falls back to the first camera.
         */
        fun newInstance(deviceId: String?) = UvcCameraFragment().apply {
            arguments = Bundle().apply { putString(ARG_DEVICE_ID, deviceId) }
        }
    }
}
