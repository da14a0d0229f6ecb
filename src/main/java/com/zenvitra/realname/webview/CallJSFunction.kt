/*
 * Holds one WebView in a process-wide object and pushes native results to the page by calling
 * named global JavaScript functions. init must run first; before that, or after init(null), every
 * method does nothing because each call goes through the nullable view. Some methods call
 * evaluateJavascript directly, others post loadUrl to the view's thread.
 */
package com.zenvitra.realname.webview

import android.annotation.SuppressLint
import android.util.Log
import android.webkit.WebView

import androidx.annotation.Keep

import org.json.JSONObject

@SuppressLint("StaticFieldLeak")
@Keep
object CallJSFunction {
    private val TAG = "CallJSFunction"

    @SuppressLint("StaticFieldLeak")
    private var webView: WebView? = null
    /**
     * Replaces any previously held view; passing null detaches.
     */
    fun init(view: WebView?) {
         this@CallJSFunction.webView = view
    }

    fun setEventImageToUI(str: String) {
        // str is inserted as raw script, so it must already be a JavaScript expression such as
        // JSON text.
        webView?.evaluateJavascript("javascript:callJSImages(${str})", null)
    }

    fun setEventVideoToUI(str: String) {
        webView?.evaluateJavascript("javascript:callJSVideos(${str})", null)
    }

    fun setEventUvcCameraToUI(str: String) {
        webView?.evaluateJavascript("javascript:callJSUvcCameras(${str})", null)
    }

    fun setEventScanToUI(str: String?) {
        // 扫描内容作为字符串字面量传入，避免被当作脚本执行
        webView?.post { webView?.loadUrl("javascript:callJSCodeScan(${JSONObject.quote(str.toString())})") }
    }

    fun setEventDeviceStatusToUI(str: String) {
        // str ends up inside a single-quoted JavaScript string.
        webView?.post { webView?.loadUrl("javascript:callJSDeviceStatus('$str') ") }
    }

    fun setEventIDCardToUI(str: String) {
        webView?.evaluateJavascript("javascript:callJSBluetooth(${str})", null)
    }

    fun setEventAppStatus(str: String) {
        webView?.post { webView?.loadUrl("javascript:callJSAPPStatus(${str}) ") }
    }

    fun setErrorInfo(errorCode: Int, msg: String) {
        Log.d(TAG, "setErrorInfo $errorCode $msg")
        // For example setErrorInfo(3, "x") runs callJSErrorInfo({"errorCode":3,"msg":"x"}), and
        // JSONObject escapes quotes in msg.
        val json = JSONObject()
        json.put("errorCode", errorCode)
        json.put("msg", msg)
        val data = json.toString()
        webView?.evaluateJavascript("javascript:callJSErrorInfo($data)",null)
    }
}
