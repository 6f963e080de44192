/*
 * Prepares the application for a hot-patch library when the base context is attached. It installs
 * multidex, reads the installed version name, and initializes the patch manager with that version,
 * credentials, an AES key and a load-status callback. The callback logs every result code. When a
 * patch needs a restart, it schedules a relaunch of the launcher activity and kills the process.
 * The "no patch" and "not newest" codes are passed to the shared GlbManager as errors 1004 and
 * 1003.
 */
package com.garvalin.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.Keep;
import android.support.multidex.MultiDex;

import com.taobao.sophix.SophixApplication;
import com.taobao.sophix.SophixEntry;
import com.taobao.sophix.SophixManager;
import com.taobao.sophix.listener.PatchLoadStatusListener;
import com.garvalin.manager.GlbManager;
import com.evrania.util.LogUtils;

public class MainApplication extends SophixApplication {

    private final String appTag = "VKZnyBzh";

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before configureSophix so that classes kept in secondary dex files can be loaded
        // while the patch manager is being set up.
        MultiDex.install(this);
        configureSophix();
    }

    private void configureSophix() {
        // Fallback passed to setAppVersion if the package info lookup throws.
        String versionName = "0.0.0";
        try {
            PackageManager pm = getPackageManager();
            PackageInfo info = pm.getPackageInfo(this.getPackageName(),0);
            versionName = info.versionName;
        } catch (Exception e) {
            // keep the default version name
        }
        SophixManager.getInstance().setContext(this)
                .setAppVersion(versionName)
                .setSecretMetaData("YOUR_APP_ID", "YOUR_APP_SECRET",
                "YOUR_RSA_SECRET")
                .setAesKey("YOUR_AES_KEY_16B")
                .setPatchLoadStatusStub(new PatchLoadStatusListener() {
                    @Override
                    public void onLoad(final int mode, final int code, final String info, final int handlePatchVersion) {
                        LogUtils.logError("PatchLoadStatusListener onLoad "+code+" "+ info);
                        // 补丁加载回调通知
                        if (code == 1) {
                            // 表明补丁加载成功
                            LogUtils.logError("CODE_LOAD_SUCCESS");
                        } else if (code == 12) {
                            // 表明新补丁生效需要重启, 这里强制重启
                            LogUtils.logError("CODE_LOAD_RELAUNCH");

                            Context context = getBaseContext();
                            Intent mStartActivity = context.getPackageManager().
                                    getLaunchIntentForPackage(context.getPackageName());
                            // FLAG_ONE_SHOT lets the pending intent fire only once. The RTC alarm
                            // 200 ms later starts the launcher activity again after
                            // killProcessSafely ends this process.
                            PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, mStartActivity, PendingIntent.FLAG_ONE_SHOT);
                            AlarmManager mgr = (AlarmManager)   getSystemService(Context.ALARM_SERVICE);
                            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 200, mPendingIntent);
                            SophixManager.getInstance().killProcessSafely();
                        } else if (code == 6) {
                            // 表明当前版本无最新补丁可用
                            LogUtils.logError("CODE_REQ_NOUPDATE");
                            GlbManager.Companion.getInstance().returnError(1004);
                        }else if (code == 7) {
                            // 补丁版本不是最新的
                            LogUtils.logError("CODE_REQ_NOTNEWEST");
                            GlbManager.Companion.getInstance().returnError(1003);
                        }
                    }

                }).initialize();

    }

    @Keep
    @SophixEntry(RealApplication.class)
    static class RealApplicationStub {
    }
}
