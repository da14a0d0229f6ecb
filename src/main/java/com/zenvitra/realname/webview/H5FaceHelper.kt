/*
 * Hands activity and permission results of the face verification to the right handler: the
 * recorded video to WBH5FaceVerifySDK, picker results and camera permission answers to the
 * H5FaceWebChromeClient, and the startup permission answer back to RequestPermissionUtil. Request
 * codes it does not know are ignored.
 */
package com.zenvitra.realname.webview

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import com.zenvitra.realname.util.RequestPermissionUtil

/** Routes the activity and permission results of the H5 face verification. */
class H5FaceHelper(private val activity: Activity, private val client: H5FaceWebChromeClient) {

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            RequestPermissionUtil.VIDEO_REQUEST ->
                WBH5FaceVerifySDK.getInstance()?.receiveH5FaceVerifyResult(requestCode, resultCode, data)
            RequestPermissionUtil.FILECHOOSER_RESULTCODE -> client.receiveFileChooserResult(resultCode, data)
        }
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>?, grantResults: IntArray) {
        // An empty result, as when the request is interrupted, counts as denied.
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        when (requestCode) {
            // If granted, the file input that waited for the camera continues; if denied, it is
            // answered with null and the user is asked again.
            RequestPermissionUtil.PERMISSION_QUEST_CAMERA_RECORD_VERIFY -> if (granted) {
                client.enterOldModeFaceVerify()
            } else {
                client.cancelFileChooser()
                RequestPermissionUtil.askForPermission(activity)
            }
            // The page's camera and microphone request is granted or denied according to the
            // user's answer.
            RequestPermissionUtil.PERMISSION_QUEST_TRTC_CAMERA_VERIFY -> if (granted) {
                client.enterTrtcFaceVerify()
            } else {
                client.denyTrtcFaceVerify()
                RequestPermissionUtil.askForPermission(activity)
            }
            RequestPermissionUtil.PERMISSIONS_ALL_INIT_QUEST ->
                RequestPermissionUtil.onRequestPermissionsResult(activity, requestCode, permissions ?: arrayOf(), grantResults)
        }
    }
}
