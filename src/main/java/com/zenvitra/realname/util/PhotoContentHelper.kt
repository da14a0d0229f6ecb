/*
 * Watches the device's external image store and sets the shared flag ActivityUtils.photoChanged
 * when anything under it changes. Because registerObserver clears the flag first, a true value
 * means there has been a change since the last registration.
 */
package com.zenvitra.realname.util

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.provider.MediaStore
import android.util.Log

class PhotoContentHelper(private val context: Context) {
    private var albumObserver: PhotoAlbumObserver

    init {
        // Handler() binds to the calling thread's Looper, so the helper must be built on a thread
        // that has one. onChange then runs on that thread.
        val mHandler = Handler()
        albumObserver = PhotoAlbumObserver(mHandler)
    }

    fun registerObserver() {
        Log.d(TAG, "registerObserver")
        ActivityUtils.photoChanged = false
        val imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // Passing true also reports changes to individual image entries below this URI.
        context.contentResolver.registerContentObserver(imageUri, true, albumObserver)
    }

    fun unregisterObserver() {
        Log.d(TAG, "unregisterObserver")
        context.contentResolver.unregisterContentObserver(albumObserver)
    }

    // 监听相册中图片的变化：删除，添加
    inner class PhotoAlbumObserver// 要在UI线程中新建Handler
    (handler: Handler?) : ContentObserver(handler) {

        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            Log.d(TAG, "onChange $selfChange photoChanged $ActivityUtils.photoChanged")
            ActivityUtils.photoChanged = true
        }
    }

    companion object {
        private const val TAG = "PhotoContentHelper"
    }
}
