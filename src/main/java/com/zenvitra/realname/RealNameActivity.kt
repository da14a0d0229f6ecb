/*
 * The launcher screen: it hosts the WebView, creates the WebViewManager on it, and forwards
 * activity and permission results to that manager. It also keeps one progress dialog that other
 * code may show or hide from any thread, and a PhotoContentHelper observer registered in onCreate
 * and unregistered in onDestroy.
 */
package com.zenvitra.realname

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import androidx.core.app.ComponentActivity
import com.zenvitra.realname.util.PhotoContentHelper
import com.zenvitra.realname.web.databinding.RealNameActivityMainBinding
import com.zenvitra.realname.webview.WebViewManager

/**
 * The launcher: shows the web page in a WebView whose "android" bridge and results are run by WebViewManager.
 */
class RealNameActivity : ComponentActivity() {
    private lateinit var binding: RealNameActivityMainBinding
    private lateinit var webViewManager: WebViewManager
    private lateinit var photoContentHelper: PhotoContentHelper
    private var progressDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = RealNameActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        photoContentHelper = PhotoContentHelper(this)
        // Registered here and unregistered in onDestroy, so the observer lasts as long as this
        // activity.
        photoContentHelper.registerObserver()
        webViewManager = WebViewManager(this, binding.wvWebview)
    }

    /** Also called from the page's bridge thread, so the dialog is shown on the UI thread. */
    fun showProgressDialog() {
        runOnUiThread {
            // Skipped while finishing or destroyed, when a dialog could not be shown.
            if (isFinishing || isDestroyed) return@runOnUiThread
            // The dialog is created on first use and stored, so later calls reuse the same one; it
            // cannot be cancelled by the user.
            val dialog = progressDialog ?: ProgressDialog(this).apply {
                setCancelable(false)
                progressDialog = this
            }
            if (!dialog.isShowing) dialog.show()
        }
    }

    fun dismissDialog() {
        runOnUiThread {
            // Does nothing if the dialog was never created or is already hidden.
            progressDialog?.let { if (it.isShowing) it.dismiss() }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        webViewManager.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        webViewManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onDestroy() {
        // The dialog is dismissed before the activity goes away, and the helpers are torn down
        // before super.onDestroy.
        progressDialog?.dismiss()
        photoContentHelper.unregisterObserver()
        webViewManager.onDestroy()
        super.onDestroy()
    }
}
