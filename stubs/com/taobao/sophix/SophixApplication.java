/*
 * Stand-in for the Sophix hot-fix engine (com.taobao.sophix), which no package registry serves.
 * Does the hand-over the engine makes: once the host has created this Application and runs its
 * onCreate, it creates the class named by the @SophixEntry on one of its nested classes, attaches
 * it to its own base context and runs its onCreate.
 */
package com.taobao.sophix;

import android.app.Application;
import android.content.Context;

import java.lang.reflect.Method;

public class SophixApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        for (Class<?> nested : getClass().getDeclaredClasses()) {
            SophixEntry entry = nested.getAnnotation(SophixEntry.class);
            if (entry != null) {
                try {
                    Application real = (Application) entry.value().getDeclaredConstructor().newInstance();
                    Method attach = Application.class.getDeclaredMethod("attach", Context.class);
                    attach.setAccessible(true);
                    attach.invoke(real, getBaseContext());
                    real.onCreate();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot start " + entry.value().getName(), e);
                }
                return;
            }
        }
    }
}
