package com.zenvitra.realname.webview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import com.zenvitra.realname.util.ActivityUtils
import com.zenvitra.realname.util.RequestPermissionUtil

/**
 * The app side of the H5 face verification: WebView settings the verification page needs, and the video the
 * page asks for through its file input, recorded with the phone's camera app.
 */
class WBH5FaceVerifySDK private constructor() {
    private var videoCallback: ValueCallback<Array<Uri>>? = null

    fun setWebViewSettings(webView: WebView, context: Context) {
        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // Lets the verification page play media without a tap.
        settings.mediaPlaybackRequiresUserGesture = false
        // An https page may also load some http content.
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        settings.databaseEnabled = true
        settings.setGeolocationDatabasePath(context.filesDir.path)
    }

    /** Records the video when the file input accepts video; false otherwise. */
    fun recordVideoForApi21(
        callback: ValueCallback<Array<Uri>>?, activity: Activity, params: WebChromeClient.FileChooserParams?
    ): Boolean {
        // Same video test as onShowFileChooser: any accept type starting with "video".
        if (params == null || params.acceptTypes.none { it.startsWith("video") }) return false
        // Held until receiveH5FaceVerifyResult answers it.
        videoCallback = callback
        ActivityUtils.recordVideoForQQ(activity)
        return true
    }

    /** Hands the recorded video to the page; true when the result was the face video. */
    fun receiveH5FaceVerifyResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != RequestPermissionUtil.VIDEO_REQUEST) return false
        val callback = videoCallback ?: return false
        // Cleared before answering, so the callback is answered only once.
        videoCallback = null
        callback.onReceiveValue(chosenFiles(resultCode, data))
        return true
    }

    companion object {
        /** The file an app returned, or null when it was cancelled. */
        fun chosenFiles(resultCode: Int, data: Intent?): Array<Uri>? {
            val uri = data?.data
            // RESULT_OK with a uri gives a one-element array. A cancel or missing uri gives null.
            return if (resultCode == Activity.RESULT_OK && uri != null) arrayOf(uri) else null
        }

        private val instance = WBH5FaceVerifySDK()

        /**
         * Always returns the same instance. It is never null, although typed nullable.
         */
        fun getInstance(): WBH5FaceVerifySDK? = instance
    }
}
