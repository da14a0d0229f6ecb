/*
 * Hosts UvcCameraFragment and turns its outcome into this activity's result, so a caller gets back
 * the photo path or an error message.
 */
package com.jiangdg.media.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import com.jiangdg.media.camera.UvcCameraDataUtil
import com.jiangdg.media.camera.UvcCameraFragment
import com.zenvitra.realname.web.R
import com.zenvitra.realname.web.databinding.ActivityUvcMainBinding

/**
 * Shows a USB (UVC) camera: the one of the extra "TARGET_DEVICE" (an item of getUvcCameraList), else the first
 * attached. Always returns RESULT_OK with TAKE_PHOTO_RESULT_PATH / TAKE_PHOTO_TYPE or TAKE_PHOTO_ERROR.
 */
class UvcCameraActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityUvcMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // After recreation the fragment manager brings back the existing fragment, so skipping
        // this step avoids replacing it with a fresh one that would search for and open a camera
        // again.
        if (savedInstanceState != null) return
        val target = intent.getStringExtra("TARGET_DEVICE")
        // A missing or empty extra leaves deviceId null, which the fragment reads as "take the
        // first camera listed".
        val deviceId = if (TextUtils.isEmpty(target)) null
        else UvcCameraDataUtil.getInstance(this).parseTargetDevice(target!!)
        @Suppress("DEPRECATION")
        fragmentManager.beginTransaction()
            .replace(R.id.fragment_container, UvcCameraFragment.newInstance(deviceId))
            .commit()
    }

    /**
     * Each extra is added only when non-null, so callers tell success from failure by which extra
     * is present, not by the result code.
     */
    fun finishWithResult(path: String?, type: String?, error: String?) {
        val data = Intent()
        path?.let { data.putExtra("TAKE_PHOTO_RESULT_PATH", it) }
        type?.let { data.putExtra("TAKE_PHOTO_TYPE", it) }
        error?.let { data.putExtra("TAKE_PHOTO_ERROR", it) }
        setResult(RESULT_OK, data)
        finish()
    }
}
