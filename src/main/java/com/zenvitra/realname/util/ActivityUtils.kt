/*
 * Starts the capture and picker screens the app relies on: barcode scanner, system photo and video
 * capture, ID-card camera, UVC camera and content picker, mostly through startActivityForResult
 * with a RequestPermissionUtil request code so the caller's onActivityResult can tell results
 * apart, plus the app's settings page via plain startActivity. Photo and video capture write into
 * fixed temporary files in the external cache directory and publish a FileProvider URI in imageUri
 * for the result handler. photoChanged is shared state: a capture clears it, and deleteImage only
 * removes a media-store row when the flag has been set since, clearing it again.
 */
package com.zenvitra.realname.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.hardware.Camera
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import com.zenvitra.realname.web.BuildConfig
import com.jiangdg.media.activity.UvcCameraActivity
import com.jiangdg.media.utils.Logger
import com.wildma.idcardcamera.camera.IDCardCamera
import com.yzq.zxinglibrary.android.CaptureActivity
import com.yzq.zxinglibrary.bean.ZxingConfig
import java.io.File
import java.io.IOException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object ActivityUtils {

    private val TAG = "Utils"

    /**
     * Content URI of the temp file from the latest openCamera or recordVideo call;
     * recordVideoForQQ leaves it unchanged, so it can still point at an earlier capture.
     */
    var imageUri: Uri? = null
    /**
     * Gate for deleteImage: cleared when a capture starts and after each deletion, and while it is
     * false deleteImage does nothing at all.
     */
    var photoChanged: Boolean = false

    /**
     * Barcode decoding is on and the scan frame is not full-screen; a null cameraId keeps the
     * config's own camera, while the default -1 is passed through unchanged.
     */
    fun gotoCaptureActivity(activity: Activity, cameraId: Int? = -1) {
        Log.d(TAG, "gotoCaptureActivity")
        val intent = Intent(activity, CaptureActivity::class.java)
        val config = ZxingConfig()
        config.isDecodeBarCode = true
        config.isFullScreenScan = false
        cameraId?.let { config.cameraId = it }
        intent.putExtra("zxingConfig", config)
        activity.startActivityForResult(intent, RequestPermissionUtil.REQUEST_CODE_SCAN)
    }

    @SuppressLint("QueryPermissionsNeeded")
    fun openCamera(activity: Activity) {
        Log.d(TAG, "openCamera $photoChanged")
        photoChanged = false
        // The name, trailing ~ included, is the one deleteTempFile looks for; the file is
        // recreated empty on each call so an old photo cannot be mistaken for the new one.
        val outputImage = File(activity.externalCacheDir, "output_image.jpg~")
        try {
            if (outputImage.exists()) {
                outputImage.delete()
            }
            outputImage.createNewFile()
            // The authority must match the FileProvider the app declares as packageName +
            // ".fileprovider", or no URI is produced.
            imageUri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", outputImage)
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
            // If no app handles image capture, nothing launches and no result arrives, though
            // imageUri has already been replaced.
            if (intent.resolveActivity(activity.packageManager) != null) {
                activity.startActivityForResult(intent, RequestPermissionUtil.TAKE_PHOTO)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * face = true opens the camera for the front side of the ID card, false for the back.
     */
    fun takeIDCardPhoto(activity: Activity, face: Boolean = true) {
        IDCardCamera.create(activity).openCamera(
            if (face) IDCardCamera.TYPE_IDCARD_FRONT else IDCardCamera.TYPE_IDCARD_BACK
        )
    }

    fun recordVideo(activity: Activity) {
        Log.d(TAG, "recordVideo $photoChanged")
        photoChanged = false
        try {
            val outputFile = File(activity.externalCacheDir, "output_video.mp4~")
            if (outputFile.exists()) {
                outputFile.delete()
            }
            outputFile.createNewFile()
            imageUri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", outputFile)
            val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
            //设置视频录制质量，值1表示高质量，值0表示低质量
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
            // Lets the recording app read the output URI it is given.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The facing extra is only a hint that camera apps may ignore, falling back to their
            // default camera.
            if (hasFrontFacingCamera()) {
                intent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT)
            }
            activity.startActivityForResult(intent, RequestPermissionUtil.TAKE_VIDEO)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun deleteTempFile(activity: Activity, path: String? = null) {
        // Debug builds keep the temp files, so nothing is deleted there.
        if (BuildConfig.DEBUG) return
        GlobalScope.launch {
            // The pause runs in GlobalScope, so this method returns at once and deletion happens
            // later, independent of the activity's lifecycle.
            delay(500)
            Logger.d(TAG, "deleteTempFile")
            val videoData = File(activity.externalCacheDir, "output_video.mp4~")
            val imageData = File(activity.externalCacheDir, "output_image.jpg~")
            if (videoData.exists()) {
                videoData.delete()
                // Because deleteImage clears photoChanged when it acts, at most the first of the
                // video, image and path deletions in one call does any media-store work or scan
                // broadcast.
                deleteImage(activity, videoData.absolutePath)
            }
            if (imageData.exists()) {
                imageData.delete()
                deleteImage(activity, imageData.absolutePath)
            }
            if (path != null) {
                val img = File(path)
                if (img.exists()) {
                    img.delete()
                    deleteImage(activity, path)
                }
                Logger.d(TAG, "deleteTempFile $path")
            }
        }
    }

    /**
     * Finds the MediaStore image row whose DATA column equals imgPath, newest first by DATE_TAKEN,
     * deletes that first row by _ID, then broadcasts a media scan of the path so the gallery index
     * refreshes.
     */
    fun deleteImage(activity: Activity, imgPath: String) {
        Log.d(TAG, "deleteImage $photoChanged")
        if (!photoChanged) return
        photoChanged = false
        val cr: ContentResolver = activity.contentResolver
        val columns = arrayOf(MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATE_TAKEN)
        val elementCursor = MediaStore.Images.Media.query(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
            MediaStore.Images.ImageColumns.DATA + "=?", arrayOf(imgPath), MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC")
        if (elementCursor != null) {
            try {
                // On an empty cursor moveToFirst returns false and getString throws; the catch
                // only logs it, and the scan broadcast below still runs.
                elementCursor.moveToFirst()
                cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Images.ImageColumns._ID + "=" + elementCursor.getString(0), null)
            } catch (e: Exception) {
                Logger.e(TAG, "deleteImage" + e.message)
            }
        }
        val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        val file = File(imgPath);
        intent.data = Uri.fromFile(file)
        activity.sendBroadcast(intent)
    }

    /**
     * Unlike recordVideo, no EXTRA_OUTPUT is passed, so the recorder chooses where to save and the
     * result intent's data carries the video URI, under VIDEO_REQUEST; a null activity throws at
     * !! and is caught, so nothing launches.
     */
    fun recordVideoForQQ(activity: Activity?) {
        Log.d(TAG, "recordVideoForQQ")
        photoChanged = false
        try {
            val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
            //设置视频录制质量，值1表示高质量，值0表示低质量
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            if (hasFrontFacingCamera()) {
                intent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT)
            }
            activity!!.startActivityForResult(intent, RequestPermissionUtil.VIDEO_REQUEST)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Opens this app's details page in system settings; with a null activity the URI becomes
     * package:null and no screen is started.
     */
    fun gotoSetting(activity: Activity?) {
        Log.d(TAG, "gotoSetting")
        val packageURI: Uri = Uri.parse("package:" + activity?.packageName)
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity?.startActivity(intent)
    }

    /**
     * Selectors for choosePhotoOrVideo; any value other than CHOOSE_VIDEO_TYPE picks images.
     */
    const val CHOOSE_PHOTO_TYPE = 0x01
    const val CHOOSE_VIDEO_TYPE = 0x02

    fun choosePhotoOrVideo(activity: Activity, type: Int) {
        Log.d(TAG, "choosePhotoOrVideo")
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        if (type == CHOOSE_VIDEO_TYPE) {
            // 选择视频
            intent.type = "video/*"
        } else {
            // 选择图片
            intent.type = "image/*"
        }
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        // The request code follows the MIME choice: CHOOSE_VIDEO for video, CHOOSE_PHOTO for
        // everything else.
        activity.startActivityForResult(intent, if (type == CHOOSE_VIDEO_TYPE) RequestPermissionUtil.CHOOSE_VIDEO else RequestPermissionUtil.CHOOSE_PHOTO);
    }

    fun startUvcCameraActivity(activity: Activity?, targetDevice: String? = null) {
        Log.d(TAG, "startUvcCameraActivity")
        activity?.let {
            val intent = Intent(it, UvcCameraActivity::class.java)
            // A null target device is sent as an empty string, so the extra is always present.
            intent.putExtra("TARGET_DEVICE", targetDevice ?: "")
            it.startActivityForResult(intent, RequestPermissionUtil.CHOOSE_UVC_CAMERA)
        }
    }

    /**
     * Walks every camera the legacy Camera API reports and returns true at the first whose facing
     * matches; below Gingerbread it returns false without checking.
     */
    private fun checkCameraFacing(facing: Int): Boolean {
        Log.d(TAG, "checkCameraFacing")
        if (sdkVersion < Build.VERSION_CODES.GINGERBREAD) return false
        val cameraCount: Int = Camera.getNumberOfCameras()
        val info: Camera.CameraInfo = Camera.CameraInfo()
        for (i in 0 until cameraCount) {
            Camera.getCameraInfo(i, info)
            if (facing == info.facing) return true
        }
        return false
    }

    private fun hasBackFacingCamera(): Boolean {
        return checkCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
    }

    private fun hasFrontFacingCamera(): Boolean {
        return checkCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT)
    }

    private val sdkVersion: Int
        get() = Build.VERSION.SDK_INT

}
