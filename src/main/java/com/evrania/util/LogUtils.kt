/*
 * Sends messages to Logcat under the tag LLGG only after setDebugEnabled(true); logging starts
 * off, and debug tags are appended after a dash.
 */
package com.evrania.util

import android.util.Log

object LogUtils {
    private const val TAG = "LLGG"

    private var debugEnabled: Boolean = false


    @JvmStatic
    fun logError(msg: String) {
        if (debugEnabled) Log.e(TAG, msg)
    }

    @JvmStatic
    fun logDebug(tag: String, msg: String) {
        if (debugEnabled) Log.d(TAG + "-" + tag, msg)
    }

    fun setDebugEnabled(enabled: Boolean) {
        debugEnabled = enabled
    }
}
