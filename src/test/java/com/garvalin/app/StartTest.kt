package com.garvalin.app

import com.appsflyer.AppsFlyerProperties
import com.evrania.garvalin.MyReceiver
import com.evrania.util.LogUtils
import com.facebook.FacebookSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Job 1: Robolectric boots MainApplication from the manifest; the start prints what it set going.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun showAppLog() {
            LogUtils.setDebugEnabled(true)
            ShadowLog.stream = System.out
        }
    }

    @Test
    fun startSetsTheAppGoing() {
        val app = RuntimeEnvironment.getApplication()
        val receivers = shadowOf(app).registeredReceivers
            .filter { it.intentFilter.hasAction("lpdqgfbkjmquxtadrkoevj") }
        val patchLog = ShadowLog.getLogs().map { it.msg }.filter { it.startsWith("PatchLoadStatusListener") || it.startsWith("returnError") }
        println("application: ${app.javaClass.name}")
        println("receiver: ${receivers.map { it.broadcastReceiver.javaClass.name }} for lpdqgfbkjmquxtadrkoevj")
        println("AppsFlyer dev key: ${AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.AF_KEY)}")
        println("Facebook initialised: ${FacebookSdk.isInitialized()}, app id ${FacebookSdk.getApplicationId()}")
        println("patch answer: $patchLog")

        assertTrue(app is MainApplication)
        assertTrue(receivers.single().broadcastReceiver is MyReceiver)
        assertEquals(app.getString(R.string.mg_appsflyer_dev_key), AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.AF_KEY))
        assertTrue(FacebookSdk.isInitialized())
        assertTrue(patchLog.contains("returnError 1004"))
    }
}
