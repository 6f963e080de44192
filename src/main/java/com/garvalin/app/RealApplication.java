package com.garvalin.app;

import android.app.Application;

import com.garvalin.manager.MyActivityManager;
import com.garvalin.manager.VrIstManager;
import com.taobao.sophix.SophixManager;

/**
 * The app's real Application, created and run by the hot-fix engine.
 */
public class RealApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        VrIstManager.Companion.getInstance().init(this);
        ((Application) getApplicationContext()).registerActivityLifecycleCallbacks(MyActivityManager.Companion.getInstance());
        SophixManager.getInstance().queryAndLoadNewPatch();
    }
}
