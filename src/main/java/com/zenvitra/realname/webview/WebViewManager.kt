/*
 * Hosts the real-name web page in a WebView and connects it to native capture screens. The
 * constructor installs the chrome client, the face-verify settings, the page client, the download
 * listener and the "android" JavaScript interface, then loads Const.webUrl. Camera, scanner,
 * gallery, video, UVC-camera and ID-card screens report back through onActivityResult, which turns
 * their output into JSON (mostly Base64 content) and pushes it to the page via CallJSFunction.
 * onRequestPermissionsResult opens the matching screen when permissions are granted, or sends the
 * user to settings. The shared webLoadFinish flag controls whether app foreground and background
 * changes are forwarded, and onDestroy detaches CallJSFunction and the download receiver.
 */
package com.zenvitra.realname.webview

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import com.zenvitra.realname.AppFrontBackHelper
import com.zenvitra.realname.Const
import com.zenvitra.realname.RealNameActivity
import com.zenvitra.realname.download.DownLoadManager
import com.zenvitra.realname.util.ActivityUtils
import com.zenvitra.realname.util.FileUtils
import com.zenvitra.realname.util.ImaZipUtil
import com.zenvitra.realname.util.RequestPermissionUtil
import com.zenvitra.realname.web.R
import com.wildma.idcardcamera.camera.IDCardCamera
import java.io.File
import java.io.FileNotFoundException
import org.json.JSONException
import org.json.JSONObject

/**
 * The constructor dereferences webView with !!, so passing null throws during construction even
 * though the parameter type allows it.
 */
class WebViewManager(private val realNameActivity: RealNameActivity, private val webView: WebView?) {

    /**
     * Assigned in initWebSettings, which the init block calls, so it is set before the constructor
     * returns and before onActivityResult can use it.
     */
    lateinit var androidFunction: AndroidFunction
    /**
     * Declared nullable but always assigned in init; onRequestPermissionsResult relies on that
     * with !!.
     */
    val h5FaceHelper: H5FaceHelper?

    companion object {
        private const val TAG = "WebViewManager"
        // Target width and height passed to ImaZipUtil.zipPic for every camera, ID-card and
        // path-decoded bitmap before Base64 encoding.
        private const val IMAGE_WIDTH = 648f
        private const val IMAGE_HEIGHT = 1152f
        // Lives in the companion, so one value is shared by every instance. It is set true when a
        // page finishes and false on a main-frame load error, and the app-status listener reads
        // it.
        var webLoadFinish = false
    }

    /**
     * Created on first access, which happens either in the download fallback or in onDestroy.
     */
    private val downLoadManager by lazy {
        DownLoadManager(realNameActivity.applicationContext)
    }

    init {
        // Registered before the page loads, but events are dropped until webLoadFinish becomes
        // true.
        initAppStatus()
        val h5FaceWebChromeClient = H5FaceWebChromeClient(realNameActivity, this)
        webView!!.setWebChromeClient(h5FaceWebChromeClient)
        // The same chrome client instance goes to both the WebView and H5FaceHelper, so the helper
        // works on the client that is actually installed.
        h5FaceHelper = H5FaceHelper(realNameActivity, h5FaceWebChromeClient)
        val h5Face = WBH5FaceVerifySDK.getInstance()
        // getInstance may return null, and the face-verify WebView settings are applied only when
        // an instance exists.
        if (h5Face != null) {
            h5Face.setWebViewSettings(webView, realNameActivity.applicationContext)
        }

        webView.webViewClient = object : WebViewClient() {

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                Log.d(TAG, "shouldOverrideUrlLoading $url")
                // A null url returns false, which leaves the load to the WebView itself.
                val uri = Uri.parse(url ?: return false)
                val site = Uri.parse(Const.webUrl)
                // Only the page's own site runs with the android bridge; other links open in the browser.
                if (uri.scheme == site.scheme && uri.authority == site.authority) view?.loadUrl(url)
                else runCatching { realNameActivity.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
                // Both branches return true, so the WebView never navigates on its own: same-site
                // links are re-issued through loadUrl, and runCatching absorbs the exception
                // thrown when no app handles the external intent.
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // From here on, onFront and onBack forward app status to the page.
                webLoadFinish = true
                // Pairs with showProgressDialog in onPageStarted, so the dialog covers each page
                // load, including the local error page.
                realNameActivity.dismissDialog()
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                realNameActivity.showProgressDialog()
            }

            override fun onReceivedError(
                view: WebView?, errorCode: Int, description: String?,
                failingUrl: String?
            ) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                Log.w(TAG, "onReceivedError $errorCode$description$failingUrl")
                // On M and later, the newer overload's super call also routes main-frame errors
                // into this method, so the version check keeps each error from being handled
                // twice.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    webLoadFinish = false
                    Log.i(TAG, "加载加载失败6.0以下")
                    // Loading the asset page fires onPageStarted and onPageFinished again, so
                    // webLoadFinish returns to true once the error page is shown.
                    view?.loadUrl("file:///android_asset/loadError.html")
                }
            }

            @TargetApi(Build.VERSION_CODES.M)
            override fun onReceivedError(
                view: WebView?, request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                Log.w(TAG, "onReceivedError ${error?.errorCode}${error?.description}")
                // Failures of subresources such as images or scripts are only logged; only a
                // main-frame failure replaces the page.
                if (request != null && request.isForMainFrame) {
                    Log.i(TAG, "加载失败6.0以上")
                    webLoadFinish = false
                    view?.loadUrl("file:///android_asset/loadError.html")
                }
            }
        }

        // An external viewer is tried first. Only when startActivity throws, for example when no
        // app can handle the uri, does the code register the receiver and then queue the file with
        // the system downloader.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            try {
                // 尝试用外部浏览器打开
                val uri = Uri.parse(url)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                realNameActivity.startActivity(intent)
            } catch (e: Exception) {
                Log.e(TAG, "onDownloadStart被调用：下载链接：$url")
                // 使用系统下载
                downLoadManager.registerReceiver(realNameActivity)
                downLoadManager.downloadBySystem(url, contentDisposition, mimetype)
            }
        }

        // Settings and the bridge are installed and CallJSFunction is bound to this WebView before
        // loadUrl, so the first page load already sees the "android" object.
        initWebSettings()
        CallJSFunction.init(webView)
        webView.loadUrl(Const.webUrl)
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun initWebSettings() {
        val webSettings = webView!!.settings
        // JavaScript is required both for the page itself and for the bridge added below.
        webSettings.javaScriptEnabled = true
        // LOAD_NO_CACHE makes every load fetch from the network instead of using cached copies.
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        webSettings.setSupportZoom(false)
        webSettings.builtInZoomControls = false
        webSettings.allowFileAccess = true
        webSettings.domStorageEnabled = true
        webSettings.defaultTextEncodingName = "UTF-8"

        androidFunction = AndroidFunction(realNameActivity, webView)
        // Page scripts reach this object under the global name android.
        webView.addJavascriptInterface(androidFunction, "android")
    }

    /**
     * Every result goes first to androidFunction, h5FaceHelper and handleIdCardPhoto, whatever its
     * code, and then to the matching branch below. A code with no branch only reaches those three
     * handlers.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        androidFunction.onActivityResult(requestCode, resultCode, data)
        h5FaceHelper?.onActivityResult(requestCode, resultCode, data)
        handleIdCardPhoto(requestCode, resultCode, data)

        when (requestCode) {
            RequestPermissionUtil.REQUEST_CODE_SCAN -> {
                // 识别二维码/条形码
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The scanner returns its text under "codedContent". A missing extra is passed
                    // on as null.
                    val scanResult = data.getStringExtra("codedContent")
                    Log.i(TAG, "扫描结果为：$scanResult")
                    CallJSFunction.setEventScanToUI(scanResult)
                }
            }
            RequestPermissionUtil.TAKE_PHOTO -> {
                // 拍摄照片
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // The picture is read back from ActivityUtils.imageUri, which must hold
                        // the camera's output uri when this result arrives.
                        val bitmap =
                            BitmapFactory.decodeStream(  //注意上下文，Fragment中可用getActivity().getContentResolver()
                                realNameActivity.contentResolver.openInputStream(ActivityUtils.imageUri!!)
                            )
                        val zipBitmap = ImaZipUtil.zipPic(bitmap, IMAGE_WIDTH, IMAGE_HEIGHT)
                        val imageBase64 = ImaZipUtil.bitmapToBase64(zipBitmap)
                        try {
                            val resJson = JSONObject()
                            // imageSize is the in-memory byte count of the compressed bitmap, not
                            // the length of the Base64 string.
                            resJson.put("imageSize", zipBitmap!!.allocationByteCount)
                            resJson.put("imageBase64", imageBase64)
                            val resStr = resJson.toString()
                            CallJSFunction.setEventImageToUI(resStr)

                            // The temporary file is removed only after the event is sent; a
                            // JSONException leaves it in place.
                            ActivityUtils.deleteTempFile(realNameActivity)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                    }
                }
            }
            RequestPermissionUtil.CHOOSE_PHOTO -> {
                // 从相册中选择图片
                if (resultCode == Activity.RESULT_OK) {
                    // Photo and video picks share handleImageOnKitKat, which branches on
                    // requestCode.
                    handleImageOnKitKat(data!!, requestCode)
                }
            }
            RequestPermissionUtil.CHOOSE_VIDEO -> {
                // 从相册中选择视频
                if (resultCode == Activity.RESULT_OK) {
                    handleImageOnKitKat(data!!, requestCode)
                }
            }
            // This branch does not check resultCode, so the page gets a video event even after a
            // cancel; with no imageUri it receives {}.
            RequestPermissionUtil.TAKE_VIDEO -> {
                // 拍摄视频
                val jsonObject = JSONObject()
                val uri: Uri? = ActivityUtils.imageUri
                if (uri != null) {
                    val scheme = uri.scheme
                    val authority = uri.authority
                    Log.d(TAG, "getPath $scheme==$authority===${uri.path}")

                    try {
                        var videoBase64 = FileUtils.toBase64FromFileUri(realNameActivity, uri)
                        // When reading the uri yields nothing, the fixed file output_video.mp4 in
                        // the external cache directory is encoded instead.
                        if (TextUtils.isEmpty(videoBase64)) {
                            val cacheFile = File(realNameActivity.externalCacheDir, "output_video.mp4")
                            videoBase64 = FileUtils.fileToBase64(cacheFile.absolutePath)
                        }
                        jsonObject.put("file", videoBase64)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

                val resStr = jsonObject.toString()
                CallJSFunction.setEventVideoToUI(resStr)

                ActivityUtils.deleteTempFile(realNameActivity)
            }
            RequestPermissionUtil.CHOOSE_UVC_CAMERA -> {
                // UVC摄像头拍照返回
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // All three extras are optional, and only the ones present are written. For
                    // example, an error-only result sends {"error":"..."}.
                    val outPath = data.getStringExtra("TAKE_PHOTO_RESULT_PATH")
                    val uvcType = data.getStringExtra("TAKE_PHOTO_TYPE")
                    val uvcError = data.getStringExtra("TAKE_PHOTO_ERROR")

                    var fileBase64: String? = null
                    if (!TextUtils.isEmpty(outPath)) fileBase64 = FileUtils.fileToBase64(outPath)
                    Log.i(TAG, "CHOOSE_UVC_CAMERA $uvcType $uvcError $outPath")

                    val resJson = JSONObject()
                    if (uvcType != null) resJson.put("type", uvcType)
                    if (uvcError != null) resJson.put("error", uvcError)
                    if (fileBase64 != null) resJson.put("file", fileBase64)
                    val resStr = resJson.toString()
                    CallJSFunction.setEventUvcCameraToUI(resStr)

                    // The UVC output file is deleted by path after it has been encoded.
                    ActivityUtils.deleteTempFile(realNameActivity, outPath)
                }
            }
        }
    }

    /**
     * 处理身份证拍照返回的图片
     */
    private fun handleIdCardPhoto(requestCode: Int, resultCode: Int, data: Intent?) {
        // ID-card results are recognised by resultCode rather than requestCode. The requestCode
        // only picks the side: TYPE_IDCARD_FRONT gives face 1, and anything else gives 0.
        if (resultCode == IDCardCamera.RESULT_CODE) {
            val imagePath = IDCardCamera.getImagePath(data)
            Log.d(TAG, "handleIdCardPhoto "+imagePath)//这里拿到本地Bitmap路径的图片路径，可根据项目需要去做上传之类的操作
            if (!TextUtils.isEmpty(imagePath)) {
                val isFront = if (requestCode == IDCardCamera.TYPE_IDCARD_FRONT) 1 else 0
                val bitmap = BitmapFactory.decodeFile(imagePath)
                val zipBitmap = ImaZipUtil.zipPic(bitmap, IMAGE_WIDTH, IMAGE_HEIGHT)
                val imageBase64 = ImaZipUtil.bitmapToBase64(zipBitmap)
                val resJson = JSONObject()
                resJson.put("face", isFront)
                resJson.put("imageSize", zipBitmap!!.allocationByteCount)
                resJson.put("imageBase64", imageBase64)
                val resStr = resJson.toString()
                CallJSFunction.setEventImageToUI(resStr)
                // Clears the ID-card library's own cache. The name is fully qualified because the
                // FileUtils import refers to the app's util class.
                com.wildma.idcardcamera.utils.FileUtils.clearCache(realNameActivity)
            }
        }
    }

    /**
     * 处理权限申请结果
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>?, grantResults: IntArray) {
        // The face helper sees every permission result before this method's own handling.
        h5FaceHelper!!.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            RequestPermissionUtil.PERMISSION_REQUEST_CAMERA -> {
                // Only index 0 launches the screen, and any denial shows a toast, opens settings
                // and returns. For [granted, denied], the camera opens at i=0 and then the toast
                // and settings follow at i=1. An empty array does nothing.
                for ((i, result) in grantResults.withIndex()) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(realNameActivity, "没有权限无法启动相机", Toast.LENGTH_LONG).show()
                        ActivityUtils.gotoSetting(realNameActivity)
                        return
                    } else if (i == 0) {
                        ActivityUtils.openCamera(realNameActivity)
                    }
                }
            }
            RequestPermissionUtil.PERMISSION_REQUEST_SCAN -> {
                for ((i, result) in grantResults.withIndex()) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(realNameActivity, "没有权限无法扫描", Toast.LENGTH_LONG).show()
                        ActivityUtils.gotoSetting(realNameActivity)
                        return
                    } else if (i == 0) {
                        ActivityUtils.gotoCaptureActivity(realNameActivity)
                    }
                }
            }
            RequestPermissionUtil.PERMISSION_REQUEST_RECORD -> {
                for ((i, result) in grantResults.withIndex()) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(realNameActivity, "没有权限无法启动相机", Toast.LENGTH_LONG).show()
                        ActivityUtils.gotoSetting(realNameActivity)
                        return
                    } else if (i == 0) {
                        ActivityUtils.recordVideo(realNameActivity)
                    }
                }
            }
            RequestPermissionUtil.PERMISSION_REQUEST_CHOOSE_PHOTO -> {
                // This loop has no index check, so the picker is launched once for each granted
                // entry before the first denial; [granted, granted] calls choosePhotoOrVideo
                // twice.
                for (result in grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(realNameActivity, "没有权限无法启动相机", Toast.LENGTH_LONG).show()
                        ActivityUtils.gotoSetting(realNameActivity)
                        return
                    } else {
                        ActivityUtils.choosePhotoOrVideo(realNameActivity, ActivityUtils.CHOOSE_PHOTO_TYPE)
                    }
                }
            }
            RequestPermissionUtil.PERMISSION_REQUEST_CHOOSE_VIDEO -> {
                for (result in grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(realNameActivity, "没有权限无法启动相机", Toast.LENGTH_LONG).show()
                        ActivityUtils.gotoSetting(realNameActivity)
                        return
                    } else {
                        ActivityUtils.choosePhotoOrVideo(realNameActivity, ActivityUtils.CHOOSE_VIDEO_TYPE)
                    }
                }
            }
        }
    }

    /**
     * 处理返回的图片/视频（以Uri形式）
     */
    private fun handleImageOnKitKat(data: Intent, requestCode: Int) {
        val uri = data.data
        // The resolved path is used for logging, as the video path, and as displayImage's fallback
        // source.
        val imagePath = FileUtils.getFilePathFromURI(realNameActivity.applicationContext, uri)
        Log.d(TAG, "handleImageOnKitKat$imagePath")

        // Any requestCode other than CHOOSE_PHOTO is treated as a video.
        if (requestCode == RequestPermissionUtil.CHOOSE_PHOTO) {
            displayImage(imagePath, uri)
        } else {
            //处理视频
            val resJson = JSONObject()
            try {
                // Video results carry both the resolved path and the Base64 file content.
                resJson.put("path", imagePath)
                val videoBase64 = FileUtils.fileToBase64(imagePath)
                resJson.put("file", videoBase64)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val resStr = resJson.toString()
            CallJSFunction.setEventVideoToUI(resStr)
        }
    }

    /**
     * 展示图片
     */
    private fun displayImage(imagePath: String?, uri: Uri?) {
        var imageBase64: String? = ""
        val resJson = JSONObject()
        // Reading the content uri directly is tried first; decoding by path happens only when that
        // yields an empty result.
        val uriBase64 = FileUtils.toBase64FromFileUri(realNameActivity, uri)
        if (!TextUtils.isEmpty(uriBase64)) {
            imageBase64 = uriBase64
            Log.d(TAG, "displayImage from uri")
            try {
                // In this branch imageSize is the length of the uncompressed Base64 string, unlike
                // the path branch, which reports the compressed bitmap's byte count.
                resJson.put("imageSize", imageBase64!!.length)
                resJson.put("imageBase64", imageBase64)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val resStr = resJson.toString()
            CallJSFunction.setEventImageToUI(resStr)
        } else if (imagePath != null) {
            Log.d(TAG, "displayImage from imagePath")
            // 得到的图片地址不为空则表明能得到此图片
            val bitmap = BitmapFactory.decodeFile(imagePath)
            // decodeFile returns null for an unreadable file, and in that case neither an event
            // nor a toast is produced.
            if (bitmap != null) {
                val zipBitmap = ImaZipUtil.zipPic(bitmap, IMAGE_WIDTH, IMAGE_HEIGHT)
                imageBase64 = ImaZipUtil.bitmapToBase64(zipBitmap)
                try {
                    resJson.put("imageSize", zipBitmap!!.allocationByteCount)
                    resJson.put("imageBase64", imageBase64)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                val resStr = resJson.toString()
                CallJSFunction.setEventImageToUI(resStr)
            }
        } else {
            // The failure toast appears only when the uri read is empty and no path was resolved.
            Toast.makeText(realNameActivity, R.string.get_image_fail, Toast.LENGTH_SHORT).show()
        }
    }

    fun onDestroy() {
        // CallJSFunction is unbound from this WebView before the download receiver is released.
        CallJSFunction.init(null)
        downLoadManager.unregisterReceiver(realNameActivity)
    }

    /**
     * 注册应用前后台状态变化监听器
     */
    private fun initAppStatus() {
        // The page receives "true" or "false" strings only after webLoadFinish is set.
        AppFrontBackHelper().register(realNameActivity.application, object : AppFrontBackHelper.OnAppStatusListener {

            override fun onFront() {
                if (webLoadFinish) {
                    Log.i(TAG, "appStatus:应用切到前台")
                    CallJSFunction.setEventAppStatus("true")
                }
            }

            override fun onBack() {
                if (webLoadFinish) {
                    Log.i(TAG, "appStatus:应用切到后台")
                    CallJSFunction.setEventAppStatus("false")
                }
            }
        })
    }
}
