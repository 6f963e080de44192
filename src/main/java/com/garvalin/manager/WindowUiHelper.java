/*
 * Static helpers that put an activity or dialog window into full-screen immersive display by
 * setting system UI visibility flags, and that test whether a visibility value equals exactly that
 * flag set. Before KitKat, low-profile mode takes the place of sticky immersive mode in the set.
 */
package com.garvalin.manager;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class WindowUiHelper {

    /**
     * 将dialog设置为全屏
     * 
     * @param dialog
     */
    public static void setFullScreen(Dialog dialog) {
        Window w = dialog.getWindow();
        // The window flag hides the status bar for the dialog window itself, in addition to the
        // decor view visibility flags set below.
        w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        int sysUiFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : View.SYSTEM_UI_FLAG_LOW_PROFILE;
        w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | sysUiFlag);
    }


    /**
     * hides the system bars of the activity
     */
    public static void setImmersiveMode(Activity activity) {
        final Window w = activity.getWindow();
        int sysUiFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : View.SYSTEM_UI_FLAG_LOW_PROFILE;
        w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | sysUiFlag);
    }

    public static boolean isImmersiveFlag(int systemUiVisibility){
        int sysUiFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : View.SYSTEM_UI_FLAG_LOW_PROFILE;
        int flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_FULLSCREEN
        | sysUiFlag;
        // Exact equality: a value with any extra or missing bit, for example one that also has
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR set, returns false.
        if (systemUiVisibility == flag){
            return true;
        }
        return false;
    }

    /**
     * hides the navigation bar of the dialog window
     */
    public static void setDialogNavHidden(Dialog alertDialog) {
        Window alertWindow = alertDialog.getWindow();
        WindowManager.LayoutParams lp = alertWindow.getAttributes();
        // Replaces the whole visibility value with only the hide-navigation bit, so other
        // visibility flags in these attributes are dropped. setAttributes then applies the change
        // to the window.
        lp.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        alertWindow.setAttributes(lp);
    }

}
