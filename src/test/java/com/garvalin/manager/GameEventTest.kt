package com.garvalin.manager

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.Process
import com.appsflyer.AppsFlyerLib
import com.evrania.util.LogUtils
import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowProcess
import java.security.Permission

/**
 * The game's event broadcasts, the kill command and the direct tracking calls.
 */
@RunWith(RobolectricTestRunner::class)
class GameEventTest {
    private val action = "lpdqgfbkjmquxtadrkoevj"
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun showTracking() {
        LogUtils.setDebugEnabled(true)
        AppsFlyerLib.getInstance().setDebugLog(true)
        FacebookSdk.setIsDebugEnabled(true)
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
        ShadowLog.clear()
    }

    private fun send(type: Int, vararg extras: Pair<String, String>) {
        val intent = Intent(action).putExtra("type", type)
        extras.forEach { intent.putExtra(it.first, it.second) }
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun logged(text: String) = ShadowLog.getLogs().any { it.msg.contains(text) }

    private fun awaitLog(text: String) {
        val end = System.currentTimeMillis() + 10_000
        while (!logged(text)) {
            assertTrue("not logged: $text", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    @Test
    fun eachEventTypeReachesItsTracking() {
        send(1000)
        send(1001, "userId" to "u1")
        send(1002, "userId" to "u1")
        send(1003, "money" to "9.99", "currency" to "USD", "gameOrderId" to "o-1")
        send(1004)
        send(1005, "levelTag" to "level_5")
        send(1006, "eventName" to "boss_down")
        for (name in listOf("gamelaunch", "registration", "login", "purchase", "Create Role", "level_5", "boss_down")) {
            awaitLog("sendTrackingWithEvent: $name")
        }
        awaitLog("""\"af_currency\":\"USD\",\"af_revenue\":\"9.99\"""")
        for (name in listOf("fb_mobile_complete_registration", "fb_mobile_purchase", "Create Role", "Fb_level_5", "boss_down")) {
            assertTrue(name, logged("\"_eventName\":\"$name\""))
        }
    }

    @Test
    fun purchaseWithoutAPlainAmountIsStillTracked() {
        send(1003, "money" to "", "currency" to "USD", "gameOrderId" to "o-2")
        assertTrue(logged("\"_eventName\":\"fb_mobile_purchase\""))
        awaitLog("sendTrackingWithEvent: purchase")
    }

    @Test
    fun unknownTypeAndNullIntentTrackNothing() {
        send(4242)
        AnalManager.instance.dispatchIntent(app, null)
        val appLog = ShadowLog.getLogs().filter { it.tag == "LLGG" }.map { it.msg }
        assertEquals(listOf("mkdot", "intent type 4242", "mkdot", "broadcast intent is null!!!!"), appLog)
    }

    private class ExitCalled(val status: Int) : SecurityException()

    @Test
    fun killCommandUnregistersFinishesAndEndsTheProcess() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw ExitCalled(status)
        })
        val exit = try {
            send(111111)
            null
        } catch (e: ExitCalled) {
            e
        } finally {
            System.setSecurityManager(null)
        }
        assertEquals(0, exit?.status)
        assertTrue(shadowOf(app).registeredReceivers.none { it.intentFilter.hasAction(action) })
        assertTrue(activity.isFinishing)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun directTrackingCalls() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val anal = AnalManager.instance
        anal.trackConfiguredEvent(activity)
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
            .applicationInfo.metaData.putString("eventName", "configured_event")
        anal.trackConfiguredEvent(activity)
        anal.trackStartDownload(activity)
        anal.trackEndDownload(activity)
        anal.trackVirInstallFinish(activity)
        anal.trackReplaceLauncher(activity)
        anal.logTutorialComplete(activity)
        for (name in listOf("configured_event", "start-down", "end-down", "vir-install-finish", "replace-launcher")) {
            awaitLog("sendTrackingWithEvent: $name")
        }
        assertTrue(logged("\"_eventName\":\"fb_mobile_tutorial_completion\""))
        // the call without a configured name tracked nothing
        assertEquals(5, ShadowLog.getLogs().count { it.msg.contains("******* sendTrackingWithEvent:") })
    }
}
