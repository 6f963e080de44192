/*
 * Stand-in for the Sophix hot-fix engine (com.taobao.sophix), which no package registry serves.
 * Marks the nested class whose value is the app's real Application.
 */
package com.taobao.sophix;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SophixEntry {
    Class<?> value();
}
