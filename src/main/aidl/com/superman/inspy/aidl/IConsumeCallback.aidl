package com.superman.inspy.aidl;

interface IConsumeCallback {
    void onSuccess();

    void onFail(int errorCode, String errorMsg);
}
