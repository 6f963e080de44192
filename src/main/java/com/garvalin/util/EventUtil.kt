package com.garvalin.util

import android.content.Context
import android.content.pm.PackageManager

object EventUtil {

    /**
     * The event name set for the app in its manifest meta-data "eventName"; null when none is set.
     */
    fun getEventName(context: Context): String? =
        try {
            context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                .metaData.getString("eventName")
        } catch (e: Exception) {
            null
        }
}
