package com.evrania.util

import android.Manifest.permission.*
import android.app.Activity
import android.app.AppOpsManager
import android.app.AppOpsManager.*
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.os.Process
import com.garvalin.app.R
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.util.concurrent.TimeUnit.MILLISECONDS

/** PermissionUtils. */
@RunWith(RobolectricTestRunner::class)
class PermissionUtilsTest {
    val p = PermissionUtils.instance
    val a = Robolectric.buildActivity(Activity::class.java).setup().get()
    val got = ArrayList<Boolean>()
    val cb = object : PermissionUtils.PermissionCallback {
        override fun onResult(allow: Boolean) { got += allow }
    }

    @Before fun granted() {
        shadowOf(a.application).grantPermissions(INTERNET)
        p.requestPermission(a, INTERNET, cb)
        assertEquals(listOf(true), got)
        got.clear()
    }

    fun answer(asked: List<String>, vararg r: Int) = shadowOf(a).lastRequestedPermission.let {
        assertEquals(asked, it.requestedPermissions.toList())
        p.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, r)
    }

    fun dialog(msg: Int) = ShadowAlertDialog.getLatestAlertDialog().let {
        assertEquals(a.getString(msg), shadowOf(it).message)
        it.getButton(-1).performClick()
        ShadowLooper.idleMainLooper()
    }

    fun screen(action: String) = shadowOf(a).nextStartedActivityForResult.also {
        assertEquals(action, it.intent.action)
        assertEquals("package:com.merveilleux.fr", it.intent.dataString)
    }

    fun special(action: String, grant: () -> Unit) {
        dialog(R.string.mg_txt_not_get_special_permission)
        val s = screen("android.settings.action.MANAGE_$action")
        grant()
        p.onActivityResult(s.requestCode, 0, null)
        assertTrue(got.isEmpty())
        ShadowLooper.idleMainLooper(700, MILLISECONDS)
        assertEquals(listOf(true), got)
        got.clear()
    }

    @Test fun one() {
        p.requestPermission(a, CAMERA, cb)
        answer(listOf(CAMERA), 0)
        assertEquals(listOf(true), got)
    }

    @Test fun severalDenied() {
        p.requestPermissions(a, arrayOf(INTERNET, SEND_SMS, READ_SMS), cb)
        answer(listOf(SEND_SMS, READ_SMS), 0, -1)
        dialog(R.string.mg_txt_please_open_permission)
        assertEquals("com.android.settings.ManageApplications", shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing && got.isEmpty())
    }

    @Test fun special() {
        p.requestPermissions(a, arrayOf(CAMERA, SYSTEM_ALERT_WINDOW), cb)
        answer(listOf(CAMERA), 0)
        special("OVERLAY_PERMISSION") { ShadowSettings.setCanDrawOverlays(true) }
        val ops = shadowOf(a.getSystemService(AppOpsManager::class.java))
        ops.setMode(OPSTR_WRITE_SETTINGS, Process.myUid(), a.packageName, MODE_ERRORED)
        p.requestPermission(a, WRITE_SETTINGS, cb)
        special("WRITE_SETTINGS") { ops.setMode(OPSTR_WRITE_SETTINGS, Process.myUid(), a.packageName, MODE_ALLOWED) }
    }

    @Test fun specialOneAtATime() {
        ShadowSettings.setCanDrawOverlays(true)
        val ops = shadowOf(a.getSystemService(AppOpsManager::class.java))
        ops.setMode(OPSTR_WRITE_SETTINGS, Process.myUid(), a.packageName, MODE_ERRORED)
        p.requestPermissions(a, arrayOf(SYSTEM_ALERT_WINDOW, WRITE_SETTINGS), cb)
        p.requestPermissions(a, arrayOf(INTERNET), cb)
        assertEquals(listOf(true), got)
        got.clear()
        p.requestPermissions(a, arrayOf(SYSTEM_ALERT_WINDOW, WRITE_SETTINGS), cb)
        special("WRITE_SETTINGS") { ops.setMode(OPSTR_WRITE_SETTINGS, Process.myUid(), a.packageName, MODE_ALLOWED) }
    }

    @Test fun interrupted() {
        p.requestPermission(a, CAMERA, cb)
        answer(listOf(CAMERA))
        p.requestPermissions(a, arrayOf(CAMERA, SEND_SMS), cb)
        answer(listOf(CAMERA, SEND_SMS))
        assertTrue(got.isEmpty())
        assertEquals(2, ShadowDialog.getShownDialogs().size)
    }

    @Test fun install() {
        p.requestPermission(a, REQUEST_INSTALL_PACKAGES, cb)
        answer(listOf(REQUEST_INSTALL_PACKAGES), -1)
        val s = screen("android.settings.MANAGE_UNKNOWN_APP_SOURCES")
        assertEquals(0, s.intent.flags and FLAG_ACTIVITY_NEW_TASK)
        p.onActivityResult(s.requestCode, 0, null)
        p.onActivityResult(s.requestCode, Activity.RESULT_OK, null)
        answer(listOf(REQUEST_INSTALL_PACKAGES), 0)
        p.requestPermissions(a, arrayOf(INTERNET), cb)
        assertEquals(listOf(false, true, true, true), got)
    }
}
