/*
 * Exposes native device features to the page shown in a WebView; every @JavascriptInterface method
 * here is callable from JavaScript. Some methods return a value at once (device model, UVC camera
 * list, camera count). Camera, video, scan and gallery calls first check one permission. If it is
 * missing they request it with their own request code and stop there; otherwise they open the
 * matching screen through ActivityUtils. ID card calls forward to one IDCardReaderManager built
 * from the same activity, and the host activity must route onActivityResult here so that manager
 * sees results.
 */
package com.zenvitra.realname.webview

import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Build
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.annotation.Keep
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.zenvitra.realname.Const
import com.zenvitra.realname.RealNameActivity
import com.zenvitra.realname.download.DownLoadThread
import com.zenvitra.realname.reader.IDCardReaderManager
import com.zenvitra.realname.reader.IReaderManager
import com.zenvitra.realname.util.ActivityUtils
import com.zenvitra.realname.util.RequestPermissionUtil
import com.jiangdg.media.camera.UvcCameraDataUtil
import java.io.File

@Keep
class AndroidFunction(
    var activity: RealNameActivity,
    private val webView: WebView?,
) {
    companion object {
        private const val TAG = "AndroidFunction"
    }

    /**
     * Built from the application context rather than the activity; getUvcCameraList reads from
     * this instance.
     */
    private val uvcCameraDataUtil = UvcCameraDataUtil.getInstance(activity.applicationContext)
    /**
     * Every ID card method below and onActivityResult forward to this single instance.
     */
    private val idCardReaderManager: IReaderManager? = IDCardReaderManager(activity)

    /**
     * Forwards every result unchanged, without filtering on requestCode, so the reader manager
     * sees results of all requests made by the activity.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        idCardReaderManager?.onActivityResult(requestCode, resultCode, data)
    }


    /**
     * 页面加载失败后重新加载页面
     */
    @JavascriptInterface
    fun errorReload() {
        Log.i(TAG, "errorReload \u6211\u88ab\u8c03\u7528\u4e866.0\u4ee5\u4e0a")
        // Bridge methods are not called on the UI thread, so the reload is posted to the view; a
        // WebView passed in as null makes this throw.
        webView!!.post {
            webView.loadUrl(Const.webUrl)
        }
    }

    /**
     * 拍照
     */
    @JavascriptInterface
    fun getAndroidCamera() {
        Log.i(TAG, "getAndroidCamera")
        val permission1 = android.Manifest.permission.CAMERA
        val permission2 = android.Manifest.permission.READ_EXTERNAL_STORAGE

        //权限判断
        if (ContextCompat.checkSelfPermission(activity, permission1) != PackageManager.PERMISSION_GRANTED) {
            RequestPermissionUtil.request(activity, arrayOf(permission1, permission2), RequestPermissionUtil.PERMISSION_REQUEST_CAMERA)
        } else {
            ActivityUtils.openCamera(activity)
        }

    }

    @JavascriptInterface
    fun takeIDCardPhoto(face: Boolean = true) {
        ActivityUtils.takeIDCardPhoto(activity, face)
    }

    @JavascriptInterface
    fun getAndroidVideo() {
        Log.i(TAG, "getAndroidVideo")
        val permission1 = android.Manifest.permission.CAMERA
        val permission2 = android.Manifest.permission.READ_EXTERNAL_STORAGE
        //权限判断
        if (ContextCompat.checkSelfPermission(activity, permission1) != PackageManager.PERMISSION_GRANTED) {
            // Same check as getAndroidCamera, but PERMISSION_REQUEST_RECORD marks the request as
            // coming from the video flow.
            RequestPermissionUtil.request(activity, arrayOf(permission1, permission2), RequestPermissionUtil.PERMISSION_REQUEST_RECORD)
        } else {
            ActivityUtils.recordVideo(activity)
        }
    }

    /**
     * 相册
     */
    @JavascriptInterface
    fun getAndroidPhoto(type: Int) {
        Log.i(TAG, "getAndroidPhoto")
        val permission1 = android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        //权限判断
        if (ContextCompat.checkSelfPermission(activity, permission1) != PackageManager.PERMISSION_GRANTED) {
            // The request code records which picker was wanted, e.g. type equal to
            // CHOOSE_VIDEO_TYPE gives PERMISSION_REQUEST_CHOOSE_VIDEO and any other type gives
            // PERMISSION_REQUEST_CHOOSE_PHOTO; this path calls ActivityCompat directly instead of
            // RequestPermissionUtil.
            val reqCode = if (type == ActivityUtils.CHOOSE_VIDEO_TYPE) RequestPermissionUtil.PERMISSION_REQUEST_CHOOSE_VIDEO else RequestPermissionUtil.PERMISSION_REQUEST_CHOOSE_PHOTO
            ActivityCompat.requestPermissions(activity, arrayOf(permission1), reqCode)
        } else {
            ActivityUtils.choosePhotoOrVideo(activity, type)
        }
    }

    /**
     * 二维码 条形码 扫描
     */
    @JavascriptInterface
    fun getAndroidCodeScan(scanDecodeBarCode: Boolean, cameraId: Int?) {
        Log.i(TAG, "getAndroidCodeScan")
        val permission1 = android.Manifest.permission.CAMERA
        val permission2 = android.Manifest.permission.READ_EXTERNAL_STORAGE
        //权限判断
        if (ContextCompat.checkSelfPermission(activity, permission1) != PackageManager.PERMISSION_GRANTED) {
            RequestPermissionUtil.request(activity, arrayOf(permission1, permission2), RequestPermissionUtil.PERMISSION_REQUEST_SCAN)
        } else {
            // cameraId is passed on unchanged, including null.
            ActivityUtils.gotoCaptureActivity(activity, cameraId)
        }
    }

    //获取蓝牙信息
    @JavascriptInterface
    fun getAndroidBluetooth() {
        Log.i(TAG, "getAndroidBluetooth")
        idCardReaderManager?.getAndroidBluetooth()
    }

    //选择蓝牙信息
    @JavascriptInterface
    fun choiceBluetoothDevice() {
        Log.i(TAG, "choiceBluetoothDevice")
        idCardReaderManager?.choiceBluetoothDevice()
    }

    //获得当前读卡设备状态
    @JavascriptInterface
    fun getAndroidDeviceStatus() {
        Log.i(TAG, "getAndroidDeviceStatus")
        idCardReaderManager?.getAndroidDeviceStatus()
    }

    /**
     * 通过OTG读取身份证信息
     */
    @JavascriptInterface
    fun readIDCardByOTG() {
        Log.i(TAG, "readIDCardByOTG")
        idCardReaderManager?.readIDCardOTG()
    }

    /**
     * 从NFC读身份证信息
     */
    @JavascriptInterface
    fun readIDCardNFC() {
        Log.i(TAG, "readIDCardNFC")
        idCardReaderManager?.readIDCardNFC()
    }

    @JavascriptInterface
    fun geOtgReadType(): String {
        Log.i(TAG, "geOtgReadType ${Build.MODEL}")
        // Returns the device model string as reported by the system, the same value on every call
        // for one device.
        return Build.MODEL
    }


    /**
     * 保存文件
     * @param base64 原始base64数据
     * @param name base64对应的文件名
     */
    @JavascriptInterface
    fun saveFile(base64: String?, name: String) {
        Log.i(TAG, "saveFile $name")
        // Keeps only the last path segment, so "../../x.txt" becomes "x.txt"; names like "", "/",
        // "." or ".." leave nothing usable and are rejected below.
        val fileName = File(name).name
        if (fileName.isEmpty() || fileName == "." || fileName == "..") {
            Log.w(TAG, "saveFile invalid name $name")
            return
        }
        val downLoadThread = DownLoadThread(base64, fileName, activity)
        // The save runs on a new thread so the JavaScript call returns at once, and this method
        // reports no result or error back to the page.
        Thread(downLoadThread).start()
    }

    /**
     * 打开任意Uvc摄像头（USB摄像头）
     */
    @JavascriptInterface
    fun openUvcCamera() {
        Log.i(TAG, "openUvcCamera")
        ActivityUtils.startUvcCameraActivity(activity)
    }

    /**
     * 打开某个Uvc摄像头（USB摄像头）
     */
    @JavascriptInterface
    fun openTargetUvcCamera(device: String?) {
        Log.i(TAG, "openUvcCamera")
        // device is passed on unchanged, null included.
        ActivityUtils.startUvcCameraActivity(activity, device)
    }

    /**
     * 获取Uvc摄像头（USB摄像头）列表
     */
    @JavascriptInterface
    fun getUvcCameraList(): String {
        Log.i(TAG, "getUvcCameraList")
        // Runs synchronously on the bridge thread and returns the utility's string as is.
        return uvcCameraDataUtil.getCameraList()
    }

    /**
     * 获取摄像头数量
     */
    @JavascriptInterface
    fun getCameraNumbers(): Int {
        // Uses the android.hardware.Camera count, separate from the UVC list above.
        return Camera.getNumberOfCameras()
    }

}
