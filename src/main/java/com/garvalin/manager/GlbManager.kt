package com.garvalin.manager

import com.evrania.util.LogUtils

class GlbManager {

    companion object {
        val instance: GlbManager by lazy {
            GlbManager()
        }
    }

    fun returnError(code: Int) {
        LogUtils.logError("returnError $code")
    }
}
