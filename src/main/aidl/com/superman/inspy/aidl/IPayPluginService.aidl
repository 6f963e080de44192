package com.superman.inspy.aidl;

import com.superman.inspy.aidl.GpGoodsBean;
import com.superman.inspy.aidl.IConsumeCallback;

interface IPayPluginService {
    void consumeBySDK(in GpGoodsBean goods, IConsumeCallback callback);
}
