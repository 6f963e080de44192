/*
 * Drives Android runtime permission requests for an activity through one shared singleton and
 * reports a single yes or no to a PermissionCallback. requestPermission and requestPermissions
 * split the request into two kinds. Ordinary runtime permissions are asked for through
 * ActivityCompat. The three special ones are queued in pendingSpecialPermissions, and
 * processPending works through them one at a time using dialogs, system settings screens or an
 * install-permission request. The host activity must forward its onRequestPermissionsResult and
 * onActivityResult calls here, since those resume the flow. callback and activity hold whatever
 * the latest request set, so one request should finish before the next begins.
 */
package com.evrania.util

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Process
import android.provider.Settings
import android.support.v4.app.ActivityCompat

import com.garvalin.app.R

/**
 * The constructor is private, so the only instance is the lazy one in the companion, and every
 * caller shares its fields.
 */
class PermissionUtils private constructor() {
    /**
     * Both are set by each request call. processPending and the result handlers dereference them
     * with !!, so those may only run after a request has been made.
     */
    private var callback: PermissionCallback? = null
    private var activity: Activity? = null

    /**
     * These are distinct codes that route results back. overlayRequestCode returns through
     * onActivityResult, requestCode and multiRequestCode through onRequestPermissionsResult, and
     * installRequestCode through both.
     */
    private val overlayRequestCode = 2233
    private val requestCode = 9231
    private val multiRequestCode = 2512
    private val installRequestCode = 2912

    /**
     * Membership is tested with String.contains on this comma-joined text, so a name counts as
     * special when it occurs anywhere inside it.
     */
    private val specialPermissions = "${Manifest.permission.SYSTEM_ALERT_WINDOW}," +
            "${Manifest.permission.WRITE_SETTINGS},${Manifest.permission.REQUEST_INSTALL_PACKAGES}"

    /**
     * Holds the special permissions still to grant, in the order they were given. processPending
     * always acts on the head and removes it by value once granted.
     */
    private val pendingSpecialPermissions = ArrayList<String>()

    interface PermissionCallback {
        fun onResult(allow: Boolean)
    }

    /**
     * The runtime check runs only when the app targets API 23 or later and the device runs API 23
     * or later. Otherwise the callback gets true at once. An ordinary permission that is already
     * granted reports true synchronously. A missing one is answered later in
     * onRequestPermissionsResult under requestCode.
     */
    fun requestPermission(context: Activity, reqPermission: String, back: PermissionCallback) {
        callback = back
        activity = context
        // Clearing drops entries left over from an earlier unfinished request, which would
        // otherwise be asked for again.
        pendingSpecialPermissions.clear()

        val okPermission = (context.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.M) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        if (okPermission) {
            if (specialPermissions.contains(reqPermission)) {
                pendingSpecialPermissions.add(reqPermission)
                processPending()
            } else if (ActivityCompat.checkSelfPermission(context, reqPermission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(context, arrayOf(reqPermission), requestCode)
            } else {
                back.onResult(true)
            }
        } else {
            back.onResult(true)
        }
    }

    /**
     * Ordinary permissions that are missing are asked for together first. The special queue starts
     * only once they are all granted, from onRequestPermissionsResult. For example, [CAMERA,
     * SYSTEM_ALERT_WINDOW] with camera missing requests camera under multiRequestCode and leaves
     * the overlay queued. An empty array reports true.
     */
    fun requestPermissions(context: Activity, reqPermissions: Array<String>, back: PermissionCallback) {
        callback = back
        activity = context
        pendingSpecialPermissions.clear()
        val okPermission = (context.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.M) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        if (okPermission) {
            val needRequest = ArrayList<String>()
            for (per in reqPermissions) {
                if (specialPermissions.contains(per)) {
                    pendingSpecialPermissions.add(per)
                } else if (ActivityCompat.checkSelfPermission(context, per) != PackageManager.PERMISSION_GRANTED) {
                    needRequest.add(per)
                }
            }
            if (needRequest.isNotEmpty()) {
                ActivityCompat.requestPermissions(context, needRequest.toTypedArray(), multiRequestCode)
            } else {
                // Reached only when no ordinary permission is missing, so the special queue can
                // start immediately.
                if (pendingSpecialPermissions.size != 0) {
                    processPending()
                } else {
                    back.onResult(true)
                }
            }
        } else {
            back.onResult(true)
        }
    }

    /**
     * Asks for the first pending permission only; each one is removed once granted and the next
     * is asked for, so success is reported once, after the last.
     */
    private fun processPending() {
        if (pendingSpecialPermissions.size != 0) {
            // Dispatches only the head. Each branch removes the head once it is granted and calls
            // back here, so the queue drains one permission per pass.
            pendingSpecialPermissions[0].let { per ->
                if (per == Manifest.permission.SYSTEM_ALERT_WINDOW) {
                    requestOverlayPermission()
                } else if (per == Manifest.permission.WRITE_SETTINGS) {
                    requestWriteSettingsPermission()
                } else if (per == Manifest.permission.REQUEST_INSTALL_PACKAGES) {
                    requestInstallPermission()
                }
            }
        } else {
            // 授权成功
            callback!!.onResult(true)
        }
    }

    /**
     * Only API 26 and later get this runtime check; below that, it counts as granted without
     * asking.
     */
    private fun requestInstallPermission() {
        //大于等于26 - 8.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.REQUEST_INSTALL_PACKAGES) != PackageManager.PERMISSION_GRANTED) {
            // The answer comes back in onRequestPermissionsResult under installRequestCode.
            ActivityCompat.requestPermissions(activity!!, arrayOf(Manifest.permission.REQUEST_INSTALL_PACKAGES), installRequestCode)
        } else {
            pendingSpecialPermissions.remove(Manifest.permission.REQUEST_INSTALL_PACKAGES)
            processPending()
        }
    }

    /**
     * When drawing over other apps is not allowed, a non-cancellable dialog offers the system
     * overlay screen for this package. Its return lands in onActivityResult, which re-runs
     * processPending. That re-checks the permission and shows this dialog again if it is still not
     * allowed. Below API 23, or when it is already allowed, the head is dropped and the queue
     * moves on.
     */
    private fun requestOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(activity)) {
            val txtWarn = activity!!.getString(R.string.mg_txt_warn)
            val txtNotGet = activity!!.getString(R.string.mg_txt_not_get_special_permission)

            val txtConfirm = activity!!.getString(R.string.mg_txt_confirm)
            val txtCancel = activity!!.getString(R.string.mg_txt_cancel)
            AlertDialog.Builder(activity)
                .setTitle(txtWarn)
                .setMessage(txtNotGet)
                .setCancelable(false)
                .setPositiveButton(
                    txtConfirm,
                    object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface, i: Int) {
                            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                            intent.data = Uri.parse("package:${activity!!.packageName}")
                            activity!!.startActivityForResult(intent, overlayRequestCode)
                        }
                    }
                )
                .setNegativeButton(txtCancel, object : DialogInterface.OnClickListener {
                    // Cancel finishes the activity and kills the process, so the callback is never
                    // called on this path.
                    override fun onClick(di: DialogInterface?, i: Int) {
                        activity!!.finish()
                        Process.killProcess(Process.myPid())
                    }
                })
                .create().show()
        } else {
            pendingSpecialPermissions.remove(Manifest.permission.SYSTEM_ALERT_WINDOW)
            processPending()
        }
    }

    /**
     * Follows the same flow as requestOverlayPermission but opens the write-settings screen. It
     * also starts the screen with overlayRequestCode, so its return is handled by the same delayed
     * re-check in onActivityResult.
     */
    private fun requestWriteSettingsPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(activity)) {
            val txtWarn = activity!!.getString(R.string.mg_txt_warn)
            val txtNotGet = activity!!.getString(R.string.mg_txt_not_get_special_permission)
            val txtConfirm = activity!!.getString(R.string.mg_txt_confirm)
            val txtCancel = activity!!.getString(R.string.mg_txt_cancel)
            AlertDialog.Builder(activity)
                .setTitle(txtWarn)
                .setMessage(txtNotGet)
                .setCancelable(false)
                .setPositiveButton(txtConfirm, object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                        intent.data = Uri.parse("package:${activity!!.packageName}")
                        activity!!.startActivityForResult(intent, overlayRequestCode)
                    }
                }
                )
                .setNegativeButton(txtCancel, object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface?, i: Int) {
                        activity!!.finish()
                        Process.killProcess(Process.myPid())
                    }
                })
                .create().show()
        } else {
            pendingSpecialPermissions.remove(Manifest.permission.WRITE_SETTINGS)
            processPending()
        }
    }


    /**
     * [requestPermissions]或[requestPermission]的回调
     */
    fun onRequestPermissionsResult(permRequestCode: Int, permissions: Array<String>?, grantResults: IntArray?) {
        // Ignores codes this class did not issue. It also ignores results that arrive before any
        // request has set callback and activity.
        if ((permRequestCode == multiRequestCode || permRequestCode == requestCode || permRequestCode == installRequestCode)
            && callback != null && activity != null
        ) {
            // Starts true and is cleared by any denied result.
            var hasPermission = true
            if (permRequestCode == multiRequestCode) {
                // An interrupted request delivers empty arrays: nothing was granted.
                if (grantResults!!.isEmpty()) {
                    hasPermission = false
                }
                for (grantResult in grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        hasPermission = false
                    }
                }
            } else if (permRequestCode == requestCode) {
                // Only the single result is read. getOrNull makes an empty array count as denied.
                if (grantResults!!.getOrNull(0) != PackageManager.PERMISSION_GRANTED) {
                    hasPermission = false
                }
            } else if (permRequestCode == installRequestCode) {
                // Only the first result decides: denied opens the unknown-sources screen, granted
                // goes on to the next pending permission. An empty array falls through to
                // processPending, which asks again.
                for (i in grantResults!!.indices) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        // 并去开启安装未知来源应用开关
                        openUnknownSourcesSettings()
                        return
                    } else {
                        pendingSpecialPermissions.remove(Manifest.permission.REQUEST_INSTALL_PACKAGES)
                        processPending()
                        return
                    }
                }
            }

            // Granted ordinary permissions lead on to any queued special ones. processPending
            // reports true once none remain.
            if (hasPermission) {
                processPending()
            } else {
                // A denial shows a non-cancellable dialog, and both buttons end by finishing the
                // activity and killing the process. Confirm first launches the system
                // app-management screen.
                val txtWarn = activity!!.getString(R.string.mg_txt_warn)
                val txtNotPerm = activity!!.getString(R.string.mg_txt_please_open_permission)
                val txtConfirm = activity!!.getString(R.string.mg_txt_confirm)
                val txtCancel = activity!!.getString(R.string.mg_txt_cancel)
                AlertDialog.Builder(activity)
                    .setTitle(txtWarn)
                    .setMessage(txtNotPerm)
                    .setCancelable(false)
                    .setPositiveButton(txtConfirm, object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface, i: Int) {
                            val intent = Intent()
                            intent.action = Intent.ACTION_MAIN
                            intent.setClassName("com.android.settings", "com.android.settings.ManageApplications")
                            activity!!.startActivity(intent)
                            activity!!.finish()
                            Process.killProcess(Process.myPid())
                        }
                    }
                    )
                    .setNegativeButton(txtCancel, object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface?, i: Int) {
                            activity!!.finish()
                            Process.killProcess(Process.myPid())
                        }
                    })
                    .create().show()
            }
        }
    }


    /**
     * 打開安裝未知來源應用開關（8.0以上）
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun openUnknownSourcesSettings() {
        // The result comes back in onActivityResult under installRequestCode. RESULT_OK resumes
        // the queue, and any other result reports false to the callback.
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
        intent.data = Uri.parse("package:${activity!!.packageName}")
        activity!!.startActivityForResult(intent, installRequestCode)
    }

    /**
     * 开启悬浮窗或者写外部设置等特殊权限结果回调
     */
    fun onActivityResult(reqCode: Int, resultCode: Int, data: Intent?) {
        // Both the overlay and write-settings screens return with this code. resultCode is
        // ignored, and after a 700 ms delay processPending re-checks the head, moving on if it is
        // granted or showing its dialog again if not.
        if (reqCode == overlayRequestCode && activity != null) {
            Handler(activity!!.mainLooper).postDelayed({
                processPending()
            }, 700)
        } else if (reqCode == installRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                pendingSpecialPermissions.remove(Manifest.permission.REQUEST_INSTALL_PACKAGES)
                processPending()
            } else {
                // A declined unknown-sources screen is the only path that reports false to the
                // callback.
                callback!!.onResult(false)
            }
        }
    }

    companion object {
        /**
         * Created on first access. The default synchronized mode of lazy gives every caller the
         * same instance.
         */
        val instance: PermissionUtils by lazy { PermissionUtils() }
    }

}
