/*
 * Queues a download with the system DownloadManager and shows a toast when that download
 * completes. downloadBySystem stores the id of the last queued download, and the receiver, which
 * the caller registers and unregisters, only reacts to the completion broadcast carrying that id.
 */
package com.zenvitra.realname.download

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import android.webkit.URLUtil
import android.widget.Toast

/** Downloads a file of the page with the system DownloadManager and tells when it is done. */
class DownLoadManager(private val context: Context) {
    /**
     * Only the latest download is tracked; it stays -1 until the first enqueue.
     */
    private var downloadId = -1L
    private var registered = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            // Completions of other downloads, including this manager's earlier ones once a newer
            // one is queued, are ignored.
            if (id != downloadId) return
            val manager = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // A null URI means no downloaded file is available, and a failure toast is shown.
            val uri = manager.getUriForDownloadedFile(id)
            Log.i(TAG, "download complete $id $uri")
            Toast.makeText(ctx, if (uri != null) "下载完成" else "下载失败", Toast.LENGTH_SHORT).show()
        }
    }

    fun registerReceiver(ctx: Context) {
        // The flag keeps the receiver from being registered twice and unregisterReceiver from
        // unregistering a receiver that is not registered, which Android rejects with an
        // exception.
        if (registered) return
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // Android 13 and later require an explicit exported flag on this registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            ctx.registerReceiver(receiver, filter)
        }
        registered = true
    }

    fun unregisterReceiver(ctx: Context) {
        if (!registered) return
        ctx.unregisterReceiver(receiver)
        registered = false
    }

    fun downloadBySystem(url: String?, contentDisposition: String?, mimeType: String?) {
        // The name comes from the Content-Disposition, the URL or the MIME type, and is used as
        // both the notification title and the file name.
        val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
        val request = DownloadManager.Request(Uri.parse(url))
        request.setMimeType(mimeType)
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        request.setTitle(fileName)
        // The file goes into this app's external files Downloads folder.
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName)
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        downloadId = manager.enqueue(request)
        Log.i(TAG, "downloadBySystem $fileName $downloadId")
    }

    companion object {
        private const val TAG = "DownLoadManager"
    }
}
