/*
 * Collects device and app identifiers and serialises them into one JSON report. Most lookups catch
 * their own exceptions and fall back to an empty string, -1 or 0. The Android ID and MAC address
 * are cached in shared preferences so that a null system answer can reuse the last seen value. The
 * advertising ID is read on a background thread by binding to the Google Play services identifier
 * service and sending raw Binder transactions. The result is stored in the volatile gaid field.
 * buildReportParams reads that field, so it sends an empty gaid until fetchAdvertisingIdAsync has
 * finished at least once.
 */
package com.evrania.util

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.IInterface
import android.os.Looper
import android.os.Parcel
import android.os.RemoteException
import android.provider.Settings
import com.google.gson.Gson
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

object DeviceUtil {
    @Volatile
    private var gaid = ""

    fun buildReportParams(context: Context): String {
        val params = HashMap<String, Any>()
        params["gaid"] = gaid
        params["device"] = getAndroidId(context)
        params["deviceNo"] = getDeviceNo(context)
        params["version"] = getVersionName(context)
        params["model"] = Build.MODEL
        params["operatorOs"] = "android" + Build.VERSION.RELEASE
        params["source"] = 1
        // The network flag is 0 on Wi-Fi and 1 for anything else, including when there is no
        // connection.
        params["network"] = if (NetworkUtil.isWifi(context)) 0 else 1
        params["packageName"] = context.packageName
        params["language"] = Locale.getDefault().language
        params["isX86"] = isX86
        params["plgVersion"] = getPlgVersion(context)

        val sharedPreferences = context.getSharedPreferences(ConstantUtil.SP_NAME, Context.MODE_PRIVATE)
        // If the preference has never been written, this falls back to an empty string.
        params["localAddr"] = sharedPreferences.getString(ConstantUtil.LOCALADDR, "")

        return Gson().toJson(params)
    }

    fun getMacAddress(context: Context): String {
        val sharedPreferences = context.getSharedPreferences(ConstantUtil.SP_NAME, Context.MODE_PRIVATE)
        var mac = ""
        try {
            // The cached copy is read before the live lookup so it can stand in when WifiManager
            // returns a null address.
            val macCached = sharedPreferences.getString("macCached", "")

            val wifiMgr = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val info = wifiMgr.connectionInfo
            mac = info.macAddress
            // A non-null address overwrites the cache, so the cache always holds the last non-null
            // value seen.
            if (mac == null) {
                mac = macCached
            } else {
                val editor = sharedPreferences.edit()
                editor.putString("macCached", mac)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    editor.apply()
                } else {
                    editor.commit()
                }
            }
            if (mac == null) {
                mac = ""
            }
        } catch (e: Exception) {
            e.printStackTrace()
            mac = ""
        }

        return mac ?: ""
    }

    fun getAndroidId(context: Context): String {
        var androidId = ""
        try {
            val sharedPreferences = context.getSharedPreferences(ConstantUtil.SP_NAME, Context.MODE_PRIVATE)
            val androidIdCached = sharedPreferences.getString("androidIdCached", "")

            val id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            // The same pattern as the MAC lookup applies here: a null system value falls back to
            // the cached one, and a non-null value refreshes the cache.
            if (id == null) androidId = androidIdCached else {
                androidId = id
                val editor = sharedPreferences.edit()
                editor.putString("androidIdCached", androidId)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    editor.apply()
                } else {
                    editor.commit()
                }

            }
        } catch (e: Exception) {
            e.printStackTrace()
            androidId = ""
        }

        return androidId
    }

    fun getDeviceNo(context: Context): String {
        return ""
    }

    fun getVersionName(context: Context): String {
        var versionName = ""
        try {
            val packageManager = context.packageManager
            val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
            versionName = packageInfo.versionName
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return versionName
    }

    fun getVersionCode(context: Context): Int {
        var versionCode = 0
        try {
            val packageManager = context.packageManager
            val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
            versionCode = packageInfo.versionCode
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return versionCode
    }

    private fun getPlgVersion(context: Context): String {
        // The preference key is the prefix plus the package name, so apps that share this
        // preference file keep separate plugin versions.
        return context.getSharedPreferences(ConstantUtil.SP_NAME
            , Context.MODE_PRIVATE)
            .getString(ConstantUtil.PLG_VERSION + context.packageName, "")
    }

    fun setPlgVersion(context: Context, apkServerVersion: String) {
        context.getSharedPreferences(ConstantUtil.SP_NAME
            , Context.MODE_PRIVATE).edit()
            .putString(ConstantUtil.PLG_VERSION + context.packageName, apkServerVersion).apply()
    }

    /**
     * 获取渠道号
     * @return channelID
     */
    fun getChannelId(context: Context): Int {
        var channelID = -1
        try {
            val appInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            // Any failure, such as missing metadata, is caught and leaves -1. Bundle.getInt
            // returns 0 when the key is absent.
            channelID = appInfo.metaData.getInt("channelID")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return channelID
    }

    fun getAdvChannel(context: Context): String? {
        var advChannel: String? = ""
        try {
            val appInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            // Bundle.getString returns null when the key is absent, which is why this method's
            // result is nullable; exceptions give an empty string instead.
            advChannel = appInfo.metaData.getString("advChannel")
        } catch (e: Exception) {
            e.printStackTrace()
            advChannel = ""
        }

        return advChannel
    }

    /**
     * @param context 上下文对象
     */
    fun fetchAdvertisingIdAsync(context: Context) {
        // Each call creates a new single-thread executor, shut down to end once its task is done.
        Executors.newSingleThreadExecutor().apply { execute(AdIdTask(context)) }.shutdown()
    }

    /**
     * Binding waits up to 10 seconds for the service. On the main thread the method returns an
     * explanatory message in place of an ID.
     */
    @Throws(Exception::class)
    fun fetchAdvertisingId(context: Context): String {
        var advertisingId = ""

        if (Looper.getMainLooper() == Looper.myLooper()) {
            advertisingId = "Cannot call in the main thread, You must call in the other thread"
        } else {
            // This is a presence check only. If the Play Store package is missing,
            // NameNotFoundException propagates to the caller.
            context.packageManager.getPackageInfo("com.android.vending", 0)
            val connection = AdServiceConnection()
            val intent = Intent("com.google.android.gms.ads.identifier.service.START")
            intent.`package` = "com.google.android.gms"
            // The connection is queried only when binding succeeds; otherwise the empty ID is
            // returned.
            if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                try {
                    val service = AdIdService(connection.takeBinder())
                    advertisingId = service.adId
                } finally {
                    // The service is unbound in finally so the binding is released even when the
                    // lookup throws or times out.
                    context.unbindService(connection)
                }
            }
        }
        return advertisingId
    }

    /**
     * get if X86 CPU
     */
    val isX86: Int
        get() {
            val cpuAbi = getSystemProperty(
                "ro.product.cpu.abi", "arm")
            // Any ABI name containing x86, such as x86_64, reports 1; ARM ABIs report 0.
            return if (cpuAbi.contains("x86")) 1 else 0
        }

    private fun getSystemProperty(key: String, defaultValue: String): String {
        var value = defaultValue
        try {
            val clz = Class.forName("android.os.SystemProperties")
            val get = clz.getMethod("get", String::class.java, String::class.java)
            // The reflected call receives an empty default, so a missing property yields an empty
            // string. defaultValue is returned only when reflection itself fails.
            value = get.invoke(clz, key, "") as String
        } catch (e: Exception) {
            LogUtils.logDebug("getSystemProperty", "key = $key, error = ${e.message}")
        }

        LogUtils.logDebug("getSystemProperty", "$key = $value")
        return value
    }

    /**
     * A hand-written Binder proxy that writes the service's interface token and calls transaction
     * codes directly instead of going through a generated AIDL stub.
     */
    private class AdIdService(private val remote: IBinder) : IInterface {

        @get:Throws(RemoteException::class)
        val adId: String
            get() {
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                try {
                    data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService")
                    // Transaction code 1 returns the ID string. readException rethrows any remote
                    // error before the reply is read.
                    remote.transact(1, data, reply, 0)
                    reply.readException()
                    return reply.readString()
                } finally {
                    reply.recycle()
                    data.recycle()
                }
            }

        override fun asBinder(): IBinder {
            return remote
        }

        @Throws(RemoteException::class)
        fun setLimitAdTracking(lat: Boolean): Boolean {
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService")
                data.writeInt(if (lat) 1 else 0)
                // Transaction code 2 sends the flag as an int and reads back a nonzero int as
                // true.
                remote.transact(2, data, reply, 0)
                reply.readException()
                return reply.readInt() != 0
            } finally {
                reply.recycle()
                data.recycle()
            }
        }
    }

    private class AdServiceConnection : ServiceConnection {
        /**
         * With capacity 1 the queue holds the single binder delivered by onServiceConnected, and
         * takeBinder blocks on it until the binder arrives.
         */
        private val queue = LinkedBlockingQueue<IBinder>(1)
        var bound = false

        @Throws(InterruptedException::class)
        fun takeBinder(): IBinder {
            // The flag allows only one take per connection; a second call throws
            // IllegalStateException.
            if (bound) {
                throw IllegalStateException()
            }
            bound = true
            // Waits up to 10 seconds for onServiceConnected to put the binder.
            return queue.poll(10, TimeUnit.SECONDS) ?: throw TimeoutException("no binder from the advertising id service")
        }

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            try {
                // onServiceConnected runs on the main thread while the worker thread waits in
                // takeBinder; put hands the binder across the two threads.
                queue.put(service)
            } catch (e: InterruptedException) {
                /* ignore */
            }

        }

        override fun onServiceDisconnected(name: ComponentName) {}
    }

    // Fetches the advertising id off the main thread and stores it for later reports
    private class AdIdTask(private val context: Context) : Runnable {

        override fun run() {
            try {
                // Any failure, including a timeout or a missing Play Store, leaves gaid at its
                // previous value.
                DeviceUtil.gaid = DeviceUtil.fetchAdvertisingId(context)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
