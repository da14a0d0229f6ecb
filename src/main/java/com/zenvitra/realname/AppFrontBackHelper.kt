package com.zenvitra.realname

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Tells when the app comes to the foreground (its first activity started) or goes to the background (its last
 * started activity stopped), by counting started activities.
 */
class AppFrontBackHelper {
    private var listener: OnAppStatusListener? = null
    /**
     * Counts only the starts and stops seen after register.
     */
    private var startedCount = 0

    /** Replaces the registration made before (by the activity before it was recreated). */
    fun register(application: Application, listener: OnAppStatusListener) {
        this.listener = listener
        // Only one helper's callbacks stay registered. The one registered before is removed so its
        // count stops changing and its listener is not called.
        active?.let { application.unregisterActivityLifecycleCallbacks(it.callbacks) }
        active = this
        application.registerActivityLifecycleCallbacks(callbacks)
    }

    private val callbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) {
            // onFront fires on the 0 to 1 step, and onBack on the 1 to 0 step.
            startedCount++
            if (startedCount == 1) listener?.onFront()
        }

        override fun onActivityStopped(activity: Activity) {
            startedCount--
            if (startedCount == 0) listener?.onBack()
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    companion object {
        private var active: AppFrontBackHelper? = null
    }

    interface OnAppStatusListener {
        fun onFront()
        fun onBack()
    }
}
