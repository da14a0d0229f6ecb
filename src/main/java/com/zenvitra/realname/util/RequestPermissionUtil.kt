/*
 * Holds request codes shared by callers and wraps the runtime permission flow. request asks for a
 * permission set, askForPermission checks four permissions and either requests them all under
 * PERMISSIONS_ALL_INIT_QUEST or shows a dialog leading to settings, and
 * onRequestPermissionsResult, fed from an Activity's callback, reopens that dialog for the first
 * denied permission in that batch.
 */
package com.zenvitra.realname.util

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.util.Log
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object RequestPermissionUtil {
    private const val TAG = "RequestPermissionUtil"

    const val READ_IDCARD_CONNECT_DEVICE = 4

    //调用系统相机的requestCode
    const val TAKE_PHOTO = 1
    //调用选取图片的requestCode
    const val CHOOSE_PHOTO = 2

    //扫描读取二维码的requestCode
    const val REQUEST_CODE_SCAN = 3

    //用于读取身份证信息蓝牙设备连接的requestCode
    const val REQUEST_CONNECT_DEVICE = 60
    /**
     * Every request code in this object has a different value, so a single result handler can
     * branch on any of them.
     */
    const val REQUEST_ENABLE_BLUETOOTH = 5
    const val REQUEST_ENABLE_BLUETOOTH_TO_CONNECT = 61 //用于读取身份证信息蓝牙设备连接的requestCode

    //视频chooserRequestCode
    const val VIDEO_REQUEST = 100
    //调用系统相机录像的requestCode
    const val TAKE_VIDEO = 6
    //调用选取视频的requestCode
    const val CHOOSE_VIDEO = 7
    //调取UVC摄像头拍照requestCode
    const val CHOOSE_UVC_CAMERA = 8
    //截图和选取图片、视频的TAG
    const val FILECHOOSER_RESULTCODE = 66

    const val PERMISSION_QUEST_CAMERA_RECORD_VERIFY = 11 //权限请求
    const val PERMISSION_QUEST_TRTC_CAMERA_VERIFY = 12 //权限请求

    const val PERMISSION_REQUEST_RECORD = 225       //权限获取
    const val PERMISSION_REQUEST_CAMERA = 223       //权限获取
    const val PERMISSION_REQUEST_SCAN = 224
    const val PERMISSION_REQUEST_CHOOSE_PHOTO = 226  //选取相册权限
    const val PERMISSION_REQUEST_CHOOSE_VIDEO = 227  //选取视频权限

    /**
     * 请求权限
     *
     * @param requestCode 请求码
     */
    fun request(activity: Activity?, permissions: Array<String>, requestCode: Int) {
        // The whole array is requested once for each missing entry, so two missing permissions
        // give two requests for the same set, while granted entries only log.
        for (permission in permissions) {
            // A null activity throws here on the first permission. With an empty array the loop
            // body never runs.
            if (ContextCompat.checkSelfPermission(activity!!, permission)
                != PackageManager.PERMISSION_GRANTED
            ) {
                // The toast shows only when a rationale is due, and both branches still request.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    Toast.makeText(activity, "缺少权限", Toast.LENGTH_SHORT).show()
                    ActivityCompat.requestPermissions(activity, permissions, requestCode)
                } else {
                    ActivityCompat.requestPermissions(activity, permissions, requestCode)
                }
            } else {
                Log.d(TAG, "request do nothings")
            }
        }
    }

    fun askForPermission(activity: Activity?) {
        Log.d(TAG, "askForPermission()")
        // If any of the four is missing, the request path runs. When all are granted, only a log
        // line is written.
        if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED || (ContextCompat.checkSelfPermission(
                activity,                Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(
                activity,                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
                activity,                Manifest.permission.READ_PHONE_STATE
            ) != PackageManager.PERMISSION_GRANTED)
        ) {
            Log.d(TAG, "checkSelfPermission is not granted")
            // Requests directly only when no rationale is due for any checked permission, which
            // holds on first run or after a "don't ask again" denial. Otherwise the dialog sends
            // the user to settings.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(
                    activity, Manifest.permission.CAMERA
                )
                && !ActivityCompat.shouldShowRequestPermissionRationale(
                    activity, Manifest.permission.RECORD_AUDIO
                )
                && !ActivityCompat.shouldShowRequestPermissionRationale(
                    activity, Manifest.permission.READ_EXTERNAL_STORAGE
                )
                && !ActivityCompat.shouldShowRequestPermissionRationale(
                    activity, Manifest.permission.READ_PHONE_STATE
                )
            ) {
                Log.d(TAG, "shouldShowRequestPermissionRationale is false")
                // The order of this array sets the indices that onRequestPermissionsResult reads
                // as grantResults[0] to [3].
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE
                    ),
                    PERMISSIONS_ALL_INIT_QUEST
                )
            } else {
                showPermissionDialog(activity)
            }
        } else {
            Log.d(TAG, "checkSelfPermission is granted")
        }
    }

    private fun showPermissionDialog(activity: Activity) {
        // The builder is made for each call, so the dialog and its settings shortcut belong to the
        // Activity passed in, not to one that may have finished since.
        Log.d(TAG, "shouldShowRequestPermissionRationale is true")
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("温馨提示")
            .setMessage("完成H5刷脸需要相应权限哦")
            .setPositiveButton(
                "去设置"
            ) { di, i ->
                ActivityUtils.gotoSetting(activity)
                // Settings opens first, then the dialog closes.
                di?.dismiss()
            }
            .setNegativeButton(
                "取消"
            ) { di, i -> di?.dismiss() }
        builder.show()
    }

    private fun askPermissionError(activity: Activity, permission: String) {
        // Called at most once per result, because onRequestPermissionsResult stops at the first
        // denial.
        showPermissionDialog(activity)
        Log.d(
            TAG,
            "" + activity.javaClass.simpleName + "askPermissionError permission " + permission
        )
    }

    /**
     * Declared after its first use in askForPermission. Because const values in an object are
     * compile-time constants, the order does not matter.
     */
    const val PERMISSIONS_ALL_INIT_QUEST = 200       //批量权限请求

    fun onRequestPermissionsResult(
        activity: Activity, requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            // Only the batch code is handled, and other codes have no effect. Results are checked
            // in array order: with CAMERA granted and RECORD_AUDIO denied, askPermissionError gets
            // permissions[1] and the later entries are not checked.
            PERMISSIONS_ALL_INIT_QUEST -> if (grantResults.isNotEmpty()) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        if (grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                            if (grantResults[3] == PackageManager.PERMISSION_GRANTED) {
                                Log.d(TAG, "checkSelfPermission is granted")
                            } else {
                                askPermissionError(activity, permissions[3])
                            }
                        } else {
                            askPermissionError(activity, permissions[2])
                        }
                    } else {
                        askPermissionError(activity, permissions[1])
                    }
                } else {
                    askPermissionError(activity, permissions[0])
                }
            }
        }
    }
}
