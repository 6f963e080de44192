/*
 * Stand-in for the Sophix hot-fix engine (com.taobao.sophix), which no package registry serves.
 */
package com.taobao.sophix.listener;

public interface PatchLoadStatusListener {
    void onLoad(int mode, int code, String info, int handlePatchVersion);
}
