package com.garvalin.app

import android.app.AlarmManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Process
import com.appsflyer.AppsFlyerProperties
import com.evrania.garvalin.MyReceiver
import com.evrania.util.LogUtils
import com.facebook.FacebookSdk
import com.taobao.sophix.SophixManager
import com.taobao.sophix.listener.PatchLoadStatusListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowProcess

/**
 * Robolectric boots MainApplication from the manifest; the start prints what it set
 * going. Patch codes go through MainApplication's own listener.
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

    private fun patchListener() = SophixManager::class.java.getDeclaredField("listener")
        .apply { isAccessible = true }.get(SophixManager.getInstance()) as PatchLoadStatusListener

    @Test
    fun patchCodesReachTheirBranches() {
        val app = RuntimeEnvironment.getApplication()
        patchListener().onLoad(0, 7, "not newest", 0)
        assertTrue(ShadowLog.getLogs().any { it.msg == "returnError 1003" })

        val launcher = ComponentName(app.packageName, "com.merveilleux.fr.Launcher")
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(launcher,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        patchListener().onLoad(0, 12, "relaunch", 1)
        val alarm = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).nextScheduledAlarm
        assertEquals(launcher, shadowOf(alarm!!.operation).savedIntent.component)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }
}
