package com.evrania.util

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.Intent.*
import android.content.pm.*
import android.net.Uri
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor
import org.robolectric.shadows.ShadowToast
import java.io.File

/** AppUtils. */
@RunWith(RobolectricTestRunner::class)
class AppUtilsTest {
    val app = RuntimeEnvironment.getApplication()
    val a = Robolectric.buildActivity(Activity::class.java).setup().get()
    val s = shadowOf(a)
    val u = AppUtils

    fun copy(name: String, to: String) =
        File(app.cacheDir, to).apply { app.assets.open(name).use { outputStream().use(it::copyTo) } }.path

    @Test fun sizes() {
        RuntimeEnvironment.setQualifiers("420dpi")
        assertEquals("200", u.getVersionCodeString(app))
        assertEquals(8, u.dpToPx(app, 3f))
        assertEquals(3, u.pxToDp(app, 7f))
    }

    @Test fun compareVersion() {
        val c = u::compareVersion
        assertTrue(c("1.10", "1.9") > 0 && c("1.9", "1.10") < 0 && c("1.3", "1.2.9") > 0)
        assertTrue(c("1.2", "1.2.0") < 0 && c("1.2.0", "1.2") > 0 && c("1.2", "1.2") == 0)
        assertTrue(c("", "1") < 0 && c("", "") < 0 && c("1", "") > 0)
    }

    @Test fun openUrl() {
        val dm = shadowOf(a.getSystemService(DownloadManager::class.java))
        val p = Uri.parse("http://h/p")
        u.openUrl(a, "$p.apk")
        assertEquals("$p.apk", shadowOf(dm.getRequest(0)).uri.toString())
        u.openUrl(a, "$p")
        assertNull(s.nextStartedActivity)
        assertEquals("Browser is not exist or wrong", ShadowToast.getTextOfLatestToast())
        val ri = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "b"; name = "b.B" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(ACTION_VIEW, p), ri)
        u.openUrl(a, "$p")
        assertEquals(p, s.nextStartedActivity.data)
    }

    @Test fun market() {
        u.openAppInMarket(a, "p.q", "m")
        val i = s.nextStartedActivity
        assertEquals("market://details?id=p.q", i.dataString)
        assertTrue(i.`package` == "m" && i.flags == FLAG_ACTIVITY_NEW_TASK)
    }

    class C : BaseCursor() {
        override fun moveToFirst() = true
        override fun getColumnIndex(name: String) = if (name == "_data") 0 else -1
        override fun getString(i: Int) = "/s"
        override fun close() {}
    }

    @Test fun paths() {
        assertEquals("/a", u.getFilePathFromUri(app, Uri.parse("file:///a")))
        val c = Uri.parse("content://m/1")
        shadowOf(app.contentResolver).setCursor(c, C())
        assertEquals("/s", u.getFilePathFromUri(app, c))
        assertTrue(u.loadAssetBitmap(a, "images/android-logo-mask.png")!!.width > 0)
    }

    @Test fun apkChecks() {
        val pm = shadowOf(app.packageManager)
        val g = copy("game.apk", "G.APK")
        assertEquals(app.packageName, u.getApkPackageName(app, g))
        assertEquals("", u.getApkPackageName(app, copy("game.apk", "g.bin")))
        assertTrue(u.isUpgradeApk(app, g))
        assertFalse(u.isUpgradeApk(app, copy("bundle.zip", "b.apk")))
        pm.getInternalMutablePackageInfo(app.packageName).versionCode = 201
        assertFalse(u.isUpgradeApk(app, g))
        val d = "com.android.providers.downloads"
        assertFalse(u.isDownloadManagerEnabled(app))
        pm.installPackage(PackageInfo().apply { packageName = d })
        for (e in 0..4) {
            app.packageManager.setApplicationEnabledSetting(d, e, 0)
            assertEquals(e < 2, u.isDownloadManagerEnabled(app))
        }
    }

    @Test fun install() {
        val f = File(app.cacheDir, "i.apk").apply { writeText("x") }.path
        val pm = shadowOf(app.packageManager)
        pm.setCanRequestPackageInstalls(true)
        u.installApk(a, "$f.0")
        assertTrue(s.nextStartedActivity == null && !a.isFinishing)
        u.installApk(a, f)
        val i = s.nextStartedActivity
        assertEquals("content://com.merveilleux.fr.fileProvider/cache/i.apk", i.dataString)
        assertEquals("application/vnd.android.package-archive", i.type)
        assertEquals(FLAG_ACTIVITY_NEW_TASK or FLAG_GRANT_READ_URI_PERMISSION, i.flags)
        assertTrue(a.isFinishing)
        pm.setCanRequestPackageInstalls(false)
        u.installApk(a, f)
        val r = s.lastRequestedPermission
        assertNotEquals(ACTION_VIEW, s.nextStartedActivity?.action)
        PermissionUtils.instance.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, intArrayOf(0))
        assertEquals(i.data, s.nextStartedActivity.data)
    }
}
