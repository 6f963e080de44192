package com.evrania.util

import android.net.ConnectivityManager
import android.net.ConnectivityManager.*
import android.net.NetworkInfo.DetailedState.CONNECTED
import android.net.wifi.WifiManager
import android.provider.Settings.Secure
import com.google.gson.JsonParser
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

/** DeviceUtil. */
@RunWith(RobolectricTestRunner::class)
class DeviceUtilTest {
    val app = RuntimeEnvironment.getApplication()

    fun id(v: String?) = Secure.putString(app.contentResolver, Secure.ANDROID_ID, v)

    fun report(type: Int?) = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        .setActiveNetworkInfo(type?.let { ShadowNetworkInfo.newInstance(CONNECTED, it, 0, true, true) })
        .let { JsonParser.parseString(DeviceUtil.buildReportParams(app)).asJsonObject }

    @Test fun params() {
        DeviceUtil.setPlgVersion(app, "3.1")
        id("aid")
        ShadowSystemProperties.override("ro.product.cpu.abi", "x86_64")
        val j = report(TYPE_WIFI)
        assertEquals("3.1", j["plgVersion"].asString)
        assertEquals("aid", j["device"].asString)
        assertEquals("20.0.0", j["version"].asString)
        assertEquals(1, j["isX86"].asInt)
        assertTrue(AppUtils.isX86Device())
    }

    @Test fun network() {
        assertEquals(0, report(TYPE_WIFI)["network"].asInt)
        assertEquals(1, report(TYPE_MOBILE)["network"].asInt)
        assertEquals(1, report(null)["network"].asInt)
    }

    @Test fun cachedIds() {
        id("a1")
        assertEquals("a1", DeviceUtil.getAndroidId(app))
        id(null)
        assertEquals("a1", DeviceUtil.getAndroidId(app))
        val w = ShadowWifiInfo.newInstance()
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(w)
        shadowOf(w).setMacAddress("m1")
        assertEquals("m1", DeviceUtil.getMacAddress(app))
        shadowOf(w).setMacAddress(null)
        assertEquals("m1", DeviceUtil.getMacAddress(app))
    }

    @Test fun channels() {
        val ai = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!
        ai.metaData.putInt("channelID", 7)
        ai.metaData.putString("advChannel", "fb")
        assertEquals(7, DeviceUtil.getChannelId(app))
        assertEquals("fb", DeviceUtil.getAdvChannel(app))
        ai.metaData = null
        assertEquals(-1, DeviceUtil.getChannelId(app))
        assertEquals("", DeviceUtil.getAdvChannel(app))
    }
}
