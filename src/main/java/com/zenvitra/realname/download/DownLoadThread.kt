/*
 * Decodes a base64 string and writes it to a file in the app's external Downloads folder, then
 * posts a toast with the result on the UI thread. Any failure, including a null string or a
 * missing folder, is caught and shown as a failure toast.
 */
package com.zenvitra.realname.download

import android.app.Activity
import android.os.Environment
import android.util.Base64
import android.util.Log
import android.widget.Toast
import java.io.File

/** Writes a file the page sends as base64 (a data: prefix is dropped) into the app's download folder. */
class DownLoadThread(private val base64: String?, private val fileName: String, private val activity: Activity) : Runnable {

    override fun run() {
        val message = try {
            // Only the part after "base64," is kept, e.g. "data:text/plain;base64,QUJD" gives
            // "QUJD"; a string without that marker is decoded whole.
            val data = base64!!.substringAfter("base64,")
            val dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!
            dir.mkdirs()
            val file = File(dir, fileName)
            // An existing file with the same name is overwritten.
            file.writeBytes(Base64.decode(data, Base64.DEFAULT))
            Log.i(TAG, "saved ${file.absolutePath}")
            "文件已保存: ${file.absolutePath}"
        } catch (e: Exception) {
            Log.e(TAG, "save $fileName failed", e)
            "文件保存失败: $fileName"
        }
        // The toast is posted to the UI thread so run can be called from any thread.
        activity.runOnUiThread { Toast.makeText(activity, message, Toast.LENGTH_LONG).show() }
    }

    companion object {
        private const val TAG = "DownLoadThread"
    }
}
