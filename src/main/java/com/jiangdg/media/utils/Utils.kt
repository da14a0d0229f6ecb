package com.jiangdg.media.utils

/**
 * Process-wide state; debugCamera starts false and can be changed from anywhere.
 */
object Utils {
    /** Logs the camera monitor's register/unregister. */
    var debugCamera = false
}
