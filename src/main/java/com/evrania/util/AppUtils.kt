/*
 * Groups stateless Android helpers: converting units, launching view intents for browsers, app
 * stores and downloads, resolving file paths and resource URIs, reading system and package state,
 * and installing APK files. The install path starts in installApk. On Android O and later it
 * checks for the install-sources permission, or requests it through PermissionUtils. It then calls
 * launchInstaller, which builds a file or FileProvider URI and closes the calling activity. Most
 * failures are caught and printed, or turned into a default return value, rather than thrown to
 * the caller.
 */
package com.evrania.util

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.app.ActivityManager
import android.app.DownloadManager
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.text.TextUtils
import android.util.Log
import android.widget.Toast

import java.io.File
import java.io.IOException

@Suppress("PackageName")
object AppUtils {

    /**
     * Compile-time switch for getSystemProperty's logging; while it is false, those Log.d calls
     * never run.
     */
    private const val DEBUG = false
    

    /**
     * Reads the installed versionCode of this package; any failure is logged and gives the string
     * "0" instead of throwing.
     */
    fun getVersionCodeString(context: Context): String {
        val version: Int
        try {
            version = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        } catch (e: Exception) {
            Log.e("VersionInfo", "Exception", e)
            return "0"
        }

        return version.toString()
    }

    /**
     * Multiplies by the screen density and adds 0.5, so the truncating toInt rounds to nearest for
     * positive input; at density 2.0, 10.3 dp gives 20.6 + 0.5 = 21.1, so 21 px.
     */
    fun dpToPx(context: Context, dp: Float): Int {
        val scale = context.resources.displayMetrics.density
        return (dp * scale + 0.5f).toInt()
    }

    /**
     * Inverse of dpToPx with the same half-up rounding; at density 3.0, 50 px gives 16.67 + 0.5 =
     * 17.17, so 17 dp.
     */
    fun pxToDp(context: Context, px: Float): Int {
        val scale = context.resources.displayMetrics.density
        return (px / scale + 0.5f).toInt()
    }


    fun openBrowser(activity: Activity, url: String) {
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.data = Uri.parse(url)
        // resolveActivity is checked first, so a missing handler shows a toast instead of
        // startActivity throwing.
        if (intent.resolveActivity(activity.packageManager) != null) {
            activity.startActivity(intent)
        } else {
            Toast.makeText(activity, "Browser is not exist or wrong", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Enqueues the URL with a default DownloadManager request; any failure, such as a non-HTTP
     * URI, is only printed and no toast appears.
     */
    fun downloadApk(activity: Activity, url: String) {
        try {
            val downloadManager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val downloadUri = Uri.parse(url)
            val request = DownloadManager.Request(downloadUri)
            downloadManager.enqueue(request)
            Toast.makeText(activity, "start download...", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Routes by suffix: a URL ending in .apk goes to the download manager, anything else to the
     * browser; the check is case-sensitive, so .APK opens the browser.
     */
    fun openUrl(activity: Activity, url: String) {
        if (url.endsWith(".apk")) {
            downloadApk(activity, url)
        } else {
            openBrowser(activity, url)
        }
    }

    /**
     * Walks the running processes visible to this app and calls killProcess for each one whose
     * name equals killName exactly; no match does nothing.
     */
    fun killProcessByName(activity: Activity, killName: String) {
        val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (processInfo in am.runningAppProcesses) {

            val pName = processInfo.processName
            if (pName == killName) {
                android.os.Process.killProcess(processInfo.pid)
            }
        }
    }

    /**
     * util: get the real file path of uri
     *
     * @param context the activity this uri operate
     * @param uri     The Uri to query.
     */
    fun getFilePathFromUri(context: Context, uri: Uri?): String? {

        if (null == uri) return null
        val scheme = uri.scheme
        var data: String? = null
        // A URI without a scheme is treated as a plain path, like the file scheme; any scheme
        // other than file or content yields null.
        if (scheme == null)
            data = uri.path
        else
            if (ContentResolver.SCHEME_FILE == scheme) {
                data = uri.path
            } else if (ContentResolver.SCHEME_CONTENT == scheme) {
                // For content URIs only the first row's DATA column is read; a null cursor, an
                // empty result or a missing column leaves data null.
                val cursor = context.contentResolver.query(uri, arrayOf(MediaStore.Images.ImageColumns.DATA), null, null, null)
                if (null != cursor) {
                    if (cursor.moveToFirst()) {
                        val index = cursor
                                .getColumnIndex(MediaStore.Images.ImageColumns.DATA)
                        if (index > -1) {
                            data = cursor.getString(index)
                        }
                    }
                    cursor.close()
                }
            }
        return data
    }


    /**
     * Open app in Google Play or Amazon App Store.
     *
     * @param activity activity will call this method
     * @param appPkg   android app package name
     * @param marketPkg google play is "com.android.vending", amazon app store is "com.amazon.venezia"
     */
    fun openAppInMarket(activity: Activity, appPkg: String, marketPkg: String) {
        // Exceptions such as no matching store being installed are printed and swallowed.
        try {
            // An empty package name skips everything, so nothing opens.
            if (!TextUtils.isEmpty(appPkg)) {
                val uri = Uri.parse("market://details?id=$appPkg")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                // With no market package, the intent is left open to any handler of market URIs.
                if (!TextUtils.isEmpty(marketPkg)) {
                    intent.setPackage(marketPkg)
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    /**
     * Open app in Google Play or Amazon App Store.
     *
     * @param activity activity will call this method
     * @param url   android app url
     * @param marketPkg google play is "com.android.vending", amazon app store is "com.amazon.venezia"
     */
    fun openUrlInMarket(activity: Activity, url: String, marketPkg: String) {
        // Same as openAppInMarket but takes a ready URL, so the input is not checked for emptiness
        // before parsing.
        try {
            val uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            if (!TextUtils.isEmpty(marketPkg)) {
                intent.setPackage(marketPkg)
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    fun openInGooglePlay(activity: Activity, url: String) {
        try {
            val uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // Pins the intent to the Play Store package; if that app is absent, startActivity
            // throws and the catch below only prints it.
            intent.setPackage("com.android.vending")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Reads the primary ABI property and reports x86 for any value containing that text, which
     * also matches x86_64.
     */
    fun isX86Device(): Boolean {
        val cpuInfo = getSystemProperty("ro.product.cpu.abi", "arm")
        return cpuInfo.contains("x86")
    }

    private fun getSystemProperty(key: String, defaultValue: String): String {
        var value = defaultValue
        try {
            // SystemProperties is a hidden platform class, so its static get method is reached by
            // reflection; invoke ignores the receiver argument for a static method. Any reflection
            // failure keeps defaultValue.
            val c = Class.forName("android.os.SystemProperties")
            val get = c.getMethod("get", String::class.java, String::class.java)
            value = get.invoke(c, key, "") as String
        } catch (e: Exception) {
            if (DEBUG) {
                Log.d("getSystemProperty", "key = $key, error = ${e.message}")
            }
        }

        if (DEBUG) {
            Log.d("getSystemProperty", "$key = $value")
        }

        return value
    }

    /**
     * Returns null when the asset cannot be opened or read; decodeStream can also give null for
     * data that is not an image.
     */
    fun loadAssetBitmap(activity: Activity, fileName: String): Bitmap? {
        var bitmap: Bitmap? = null
        val resources = activity.resources
        val am = resources.assets
        try {
            val inputStream = am.open(fileName)
            bitmap = BitmapFactory.decodeStream(inputStream)
            inputStream.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return bitmap
    }

    fun getFileUriFromPath(fullPath: String): String {
        return "file://$fullPath"
    }

    fun getAssetUri(fileName: String): String {
        return "file:///android_asset/$fileName"
    }

    fun getRawResourceUri(context: Context, resId: Int): String {
        return ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.packageName + "/raw/" + resId
    }

    fun getDrawableResourceUri(context: Context, resId: Int): String {
        return ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.packageName + "/drawable/" + resId
    }

    /**
     * Compares dot-separated versions segment by segment. A longer segment wins, and equal lengths
     * compare as strings, which orders digit-only segments numerically: 1.10 vs 1.9 gives 2 - 1 =
     * 1 at the second segment. If every shared segment matches, the version with more segments is
     * larger: 1.2 vs 1.2.0 gives 2 - 3 = -1. Only the sign is meaningful, and version1 is tested
     * first, so two empty strings give -1.
     */
    fun compareVersion(version1: String, version2: String): Int {
        if (version1.isEmpty()) {
            return -1
        }
        if (version2.isEmpty()) {
            return 1
        }
        val v1 = version1.split(".")
        val v2 = version2.split(".")
        var cmp = 0
        for (i in 0 until minOf(v1.size, v2.size)) {
            cmp = v1[i].length - v2[i].length
            if (cmp == 0) {
                cmp = v1[i].compareTo(v2[i])
                if (cmp != 0) {
                    break
                }
            } else {
                break
            }
        }

        if (cmp == 0) {
            cmp = v1.size - v2.size
        }

        return cmp
    }

    /**
     * Queries the enabled setting of the downloads provider package; any of the three disabled
     * states gives false, while default or enabled gives true. An exception, for example when the
     * package is not installed, also gives false.
     */
    fun isDownloadManagerEnabled(context: Context): Boolean {
        try {
            val state = context.packageManager.getApplicationEnabledSetting("com.android.providers.downloads")
            if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                    || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED)
                return false
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }


    /**
     * True only when the archive parses, carries this app's own package name and has a versionCode
     * at or above the installed one, so a same-version APK also counts.
     */
    fun isUpgradeApk(context: Context, path: String): Boolean {
        val info = getApkArchiveInfo(context, path)
        if (info != null) {
            val packName = context.packageName

            try {
                val packInfo = context.packageManager.getPackageInfo(packName, 0)
                return info.packageName == packName && info.versionCode >= packInfo.versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

        }
        return false
    }

    /**
     * Parses the archive without installing it; getPackageArchiveInfo returns null for a missing
     * or unreadable APK.
     */
    private fun getApkArchiveInfo(context: Context, path: String): PackageInfo? {
        return context.packageManager.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES)
    }

    /**
     * On Android O and later, installs need the install-sources permission. If it is missing, the
     * request goes through PermissionUtils and the installer starts only from the callback when
     * granted; a refusal does nothing further. Older versions launch directly.
     */
    fun installApk(act: Activity, path: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!hasInstallPermission(act)) {
                LogUtils.logError("not has install permission")
                val request = object : PermissionUtils.PermissionCallback {
                    override fun onResult(granted: Boolean) {
                        LogUtils.logError("request install permission result: $granted")
                        if (granted) {
                            launchInstaller(act, path)
                        }
                    }
                }
                PermissionUtils.instance.requestPermission(act, Manifest.permission.REQUEST_INSTALL_PACKAGES, request)
            } else {
                LogUtils.logError("already has install permission")
                launchInstaller(act, path)
            }
        } else {
            launchInstaller(act, path)
        }
    }

    /**
     * canRequestPackageInstalls exists only from API 26, so callers must check the version first,
     * as installApk does.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun hasInstallPermission(context: Activity): Boolean {
        return context.packageManager.canRequestPackageInstalls()
    }


    private fun launchInstaller(act: Activity, path: String) {
        val file = File(path)
        // A missing file is silently ignored, and the activity stays open.
        if (file.exists()) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // From Android N, file URIs cannot be exposed to other apps, so a FileProvider content
            // URI is used. Its authority must match a provider declared as
            // packageName.fileProvider, and the read grant lets the installer open the file.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val apkFileUri = FileProvider.getUriForFile(act, "${act.packageName}.fileProvider", file)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.setDataAndType(apkFileUri, "application/vnd.android.package-archive")
            } else {
                intent.setDataAndType(Uri.parse("file://$file"), "application/vnd.android.package-archive")
            }
            act.startActivity(intent)
            // The calling activity is closed right after handing off to the installer.
            act.finish()
        }
    }

    /**
     * 获取 APK 的包名
     */
    fun getApkPackageName(context: Context, apkPath: String): String {
        val file = File(apkPath)
        // Gives an empty string for a missing file, for a name not ending in .apk in any letter
        // case, or for an archive that cannot be parsed.
        if (!file.exists() || !file.name.toLowerCase().endsWith(".apk")) {
            return ""
        }

        val packageInfo = context.packageManager.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES)
        return packageInfo?.packageName ?: ""
    }
}
