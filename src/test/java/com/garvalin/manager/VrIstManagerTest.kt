/*
 * Checks on a Robolectric activity that the VrIstManager singleton sends an APK from a path, an
 * asset or a stream to the system installer and reports success, rejects a non-APK without
 * starting anything, and answers package queries and launches. Install tests judge by two records:
 * the callbacks collected in results, and the next intent the shadow activity started, which
 * assertInstallerGot consumes.
 */
package com.garvalin.manager

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.support.v4.content.FileProvider
import com.evrania.util.FileUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** VrIstManager hands APKs to the system installer, checks and launches installed packages. */
@RunWith(RobolectricTestRunner::class)
class VrIstManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val vr = VrIstManager.instance
    /**
     * Each callback appends "ok" or "fail: " plus the error, in call order, so a test can compare
     * the whole sequence.
     */
    private val results = mutableListOf<String>()
    private val listener = object : InstallListener {
        override fun onSuccess() { results += "ok" }
        override fun onFailure(error: String) { results += "fail: $error" }
    }
    private lateinit var act: Activity

    @Before
    fun setUp() {
        // FileProvider keeps its roots in a static map, but each test has a new data dir
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Lets the shadow PackageManager report that this app may request package installs, so the
        // install tests run with that permission granted.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // A new activity per test starts with isFinishing false and no started intents.
        act = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    private fun cacheFile(name: String) = File(FileUtils.getCacheDirPath(act), name)

    private fun assertInstallerGot(file: File) {
        val intent = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The expected URI is the one FileProvider itself builds for the file under this
        // authority, so the file must lie under a configured root.
        assertEquals(FileProvider.getUriForFile(act, "com.merveilleux.fr.fileProvider", file), intent.data)
        assertEquals("com.merveilleux.fr.fileProvider", intent.data!!.authority)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // Without the read grant, the installer could not open the content URI.
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(act.isFinishing)
    }

    @Test
    fun apkFromPathGoesToInstallerAndReportsSuccess() {
        val apk = cacheFile("game.apk")
        app.assets.open("game.apk").use { i -> apk.outputStream().use { i.copyTo(it) } }
        vr.installFromPath(act, apk.path, listener)
        assertInstallerGot(apk)
        assertEquals(listOf("ok"), results)
    }

    @Test
    fun fileThatIsNoApkFailsAndStartsNothing() {
        // Plain text is no valid archive, and single() fails unless exactly one callback arrived.
        val junk = cacheFile("junk.apk").apply { writeText("not a zip") }
        vr.installFromPath(act, junk.path, listener)
        assertTrue(results.single().startsWith("fail: "))
        assertNull(shadowOf(act).nextStartedActivity)
        assertFalse(act.isFinishing)
    }

    @Test
    fun assetAndStreamReachInstallerAndReportSuccess() {
        vr.installFromAssets(act, "game.apk", listener)
        // Asset and stream installs are both expected to write the same cache file, install.apk,
        // so the second install overwrites the first.
        assertInstallerGot(cacheFile("install.apk"))
        vr.installFromStream(act, app.assets.open("game.apk"), listener)
        assertInstallerGot(cacheFile("install.apk"))
        assertEquals(listOf("ok", "ok"), results)
    }

    @Test
    fun isInstalledKnowsKnownAndUnknownPackages() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.game" })
        assertTrue(vr.isInstalled("com.example.game"))
        assertFalse(vr.isInstalled("com.example.none"))
    }

    @Test
    fun launchVaStartsLaunchIntentOnlyWhenThereIsOne() {
        val main = ComponentName("com.example.game", "com.example.game.Main")
        // A MAIN/LAUNCHER activity lets the shadow PackageManager resolve a launch intent for
        // com.example.game; com.example.none has no such activity, so nothing may start.
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(main)
            addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        vr.launchVa(act, "com.example.game")
        assertEquals(main, shadowOf(act).nextStartedActivity.component)
        vr.launchVa(act, "com.example.none")
        assertNull(shadowOf(act).nextStartedActivity)
    }
}
