/*
 * Answers the page's media permission requests and file inputs on behalf of the face verification.
 * A media request is kept in permissionRequest until the camera and microphone are granted, either
 * at once or after the system prompt, and the answer comes back through H5FaceHelper. A file
 * input's callback is kept in fileCallback until the video recorder or the picker has a result, or
 * until it is cancelled. Each path clears the stored value once it has answered it.
 */
package com.zenvitra.realname.webview

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.zenvitra.realname.util.RequestPermissionUtil

/**
 * Grants the page the camera and microphone (asking the user first when needed) and serves its file inputs:
 * the face video through WBH5FaceVerifySDK, any other file through the system picker.
 */
class H5FaceWebChromeClient(private val activity: Activity, private val webViewManager: WebViewManager) : WebChromeClient() {
    private var permissionRequest: PermissionRequest? = null
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    private var fileParams: FileChooserParams? = null

    private fun granted(vararg permissions: String) = permissions.all {
        ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        // Stored first, because the answer may come later in enterTrtcFaceVerify or
        // denyTrtcFaceVerify.
        permissionRequest = request
        if (granted(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)) {
            enterTrtcFaceVerify()
        } else {
            ActivityCompat.requestPermissions(
                activity, arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
                RequestPermissionUtil.PERMISSION_QUEST_TRTC_CAMERA_VERIFY
            )
        }
    }

    fun enterTrtcFaceVerify() {
        // Every resource the page asked for is granted; nothing happens if no request is waiting.
        permissionRequest?.let { it.grant(it.resources) }
        permissionRequest = null
    }

    fun denyTrtcFaceVerify() {
        permissionRequest?.deny()
        permissionRequest = null
    }

    override fun onShowFileChooser(
        webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?
    ): Boolean {
        // An earlier file input still waiting is answered with null before the new one is stored.
        fileCallback?.onReceiveValue(null)
        fileCallback = filePathCallback
        fileParams = fileChooserParams
        // A file input counts as video when any accepted type starts with "video", e.g.
        // "video/mp4"; a null parameter object counts as not video.
        val video = fileChooserParams?.acceptTypes?.any { it.startsWith("video") } == true
        if (video && !granted(Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(
                activity, arrayOf(Manifest.permission.CAMERA),
                RequestPermissionUtil.PERMISSION_QUEST_CAMERA_RECORD_VERIFY
            )
            // Returning true tells the WebView the callback will be answered later, after the
            // permission answer reaches enterOldModeFaceVerify or cancelFileChooser.
            return true
        }
        return enterOldModeFaceVerify()
    }

    /** Opens the recorder for the face video, or the picker for any other file input. */
    fun enterOldModeFaceVerify(): Boolean {
        // Returns false when no file input is waiting.
        val callback = fileCallback ?: return false
        // Once the SDK takes the video path it holds the callback itself and answers it in
        // receiveH5FaceVerifyResult, so the copy stored here is dropped.
        if (WBH5FaceVerifySDK.getInstance()?.recordVideoForApi21(callback, activity, fileParams) == true) {
            fileCallback = null
            return true
        }
        return try {
            activity.startActivityForResult(fileParams!!.createIntent(), RequestPermissionUtil.FILECHOOSER_RESULTCODE)
            true
        } catch (e: ActivityNotFoundException) {
            // Without an app to pick files, the input is answered with null.
            cancelFileChooser()
            false
        }
    }

    fun receiveFileChooserResult(resultCode: Int, data: Intent?) {
        // The picked file, or null when the picker was cancelled, goes to the page.
        fileCallback?.onReceiveValue(WBH5FaceVerifySDK.chosenFiles(resultCode, data))
        fileCallback = null
    }

    fun cancelFileChooser() {
        fileCallback?.onReceiveValue(null)
        fileCallback = null
    }
}
