/*
 * Runs one in-app purchase on behalf of a host activity and reports the outcome by finishing that
 * activity with a result code. The transferType value in the argument bundle picks the path. 5000
 * binds a pay service in the given package and starts billing setup once it connects. 5001 starts
 * billing setup at once. Setup queries the inventory for the product: an owned purchase is
 * reported and consumed first, otherwise a handler message launches the purchase flow if
 * requestPay was called. A reported purchase either goes to the bound service, whose success
 * triggers the store consume, or is returned with result 300 for the caller to confirm through
 * onSdkConsumeSuccess.
 */
package com.garvalin.manager;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.superman.inspy.aidl.GpGoodsBean;
import com.superman.inspy.aidl.IConsumeCallback;
import com.superman.inspy.aidl.IPayPluginService;
import com.garvalin.app.manager.iab.IabHelper;
import com.garvalin.app.manager.iab.IabResult;
import com.garvalin.app.manager.iab.Inventory;
import com.garvalin.app.manager.iab.Purchase;
import com.evrania.util.LogUtils;

import org.json.JSONObject;

import java.util.List;

/**
 * Google Play purchase flow with singleton management.
 */
public class GPPayManager {
    // the result is sent through the AIDL service
    public static final int RESULT_REQUEST_AIDL = 5000;
    // the result is sent back as the activity result
    public static final int RESULT_REQUEST_RESULT = 5001;
    // activity result code on error
    public static final int RESULT_FAILED = -1;

    public static final int CODE_PAY_SUCCESS = 1000;

    public static final int CODE_ERROR_UNKNOWN = -1000;
    // invalid argument
    public static final int CODE_INVALID_ARGUMENT = -100;

    public static final int CODE_ILLEGAL_STATE = -101;
    // user cancel
    public static final int CODE_USER_CANCEL = -111;
    // PaySDK happens exception
    public static final int CODE_EXCEPTION = -11000;
    // google Sdk happens an error
    public static final int CODE_IAB_ERROR = 2002;

    private static GPPayManager instance = null;

    /**
     * Static, so callbacks of any instance act on whichever activity was most recently passed to
     * getInstance or createInstance.
     */
    private static Activity hostActivity;

    /**
     * Created by startIabSetup and reset to null when setup fails. launchPayFlow,
     * onSdkConsumeSuccess and onActivityResult check it for null before use.
     */
    private IabHelper iabHelper;

    private String key;

    /**
     * Package holding the pay service. It also forms the service data URI
     * "<packageName>://aidl_service".
     */
    private String packageName;

    /**
     * Product looked up in the inventory and bought. A missing bundle entry yields an empty
     * string.
     */
    private String productId;

    /**
     * Goods to buy. Its transactionId, channel, currency and money become the purchase payload in
     * launchPayFlow, and that payload is parsed back when a purchase is reported.
     */
    private GpGoodsBean goods;

    private boolean iabReady = false;

    /**
     * Last purchase handed to sendPurchaseResult, kept so onSdkConsumeSuccess can consume it after
     * the caller confirms.
     */
    private Purchase pendingPurchase;

    /**
     * Set when the service connects and cleared on disconnect. While it is null, AIDL dispatch
     * tries to bind again.
     */
    private IPayPluginService payService;

    private boolean serviceBound;

    /**
     * Set by requestPay and cleared after a successful purchase callback. While it is true, a
     * confirmed consume does not finish the activity; the consume's handler message launches the
     * next purchase instead. While it is false, handler messages start nothing.
     */
    private boolean payRequested = false;

    private TransferType transferType = TransferType.TRANSFER_AIDL;

    /**
     * Request code for launchPurchaseFlow. The host activity must forward onActivityResult here so
     * IabHelper receives the purchase result.
     */
    private int requestCode = 10001;

    private final int RESULT_OK_CODE = 200;

    /**
     * Result code 300 carries the gpGoods bundle back to the caller, while 200 (RESULT_OK_CODE)
     * means the purchase was fully handled.
     */
    private final int SDK_CONSUME_CODE = 300;


    // init with activity and args bundle
    private GPPayManager(Activity activity, Bundle args) {
        hostActivity = activity;
        if (args != null) {
            key = args.getString("key", "");
            packageName = args.getString("packageName", "");
            productId = args.getString("productId", "");
            goods = args.getParcelable("gpGoods");
            // -1 when the key is absent. It matches neither case in startTransfer, so no binding
            // or setup starts.
            int type = args.getInt("transferType", -1);
            LogUtils.logError("key=" + key + "\n" + "productId=" + productId + "\n" + "packageName=" + packageName + "\n" + "transferType=" + type);
            startTransfer(activity, type); // 进行数据传递
        } else {
            // With no argument bundle, the activity is finished at once with error -100.
            finishWithError(CODE_INVALID_ARGUMENT, "the gpGoods is null");
        }
    }

    /**
     * set the transfer type
     *
     * @param activity is the handle activity
     * @param type     is the transfer type code
     */
    private void startTransfer(Activity activity, int type) {
        // 5000 binds the service, and setup starts later in onServiceConnected. 5001 starts setup
        // immediately. Any other value leaves the manager idle.
        switch (type) {
            case RESULT_REQUEST_AIDL: // binding
                transferType = TransferType.TRANSFER_AIDL;
                bindPayService(activity);
                break;
            case RESULT_REQUEST_RESULT: // startIabSetup
                transferType = TransferType.TRANSFER_FOR_RUSULT;
                startIabSetup(hostActivity, key);
                break;
            default:
                break;
        }
    }


    /**
     * request pay
     */
    public void requestPay() {
        // Only raises a flag. The purchase flow starts when the next handler message arrives,
        // which is sent after an inventory query finds nothing owned or after a consume finishes.
        // A call made after that message has been handled starts nothing until another message
        // comes.
        payRequested = true;
    }


    /**
     * read the goods from the payload of an owned purchase and dispatch it
     *
     * @param pendingPurchase is the pending purchase
     */
    private void handleOwnedPurchase(Purchase pendingPurchase) {
        GpGoodsBean bean;
        try {
            // The payload is the JSON written by launchPayFlow. If it is missing or lacks any of
            // the four keys, the exception path consumes the purchase at the store without
            // reporting it.
            JSONObject jsonBean = new JSONObject(pendingPurchase.getDeveloperPayload());
            bean = new GpGoodsBean();
            bean.setChannel(jsonBean.getString("channel"));
            bean.setCurrency(jsonBean.getString("currency"));
            bean.setMoney(jsonBean.getString("money"));
            bean.setTransactionId(jsonBean.getString("transactionId"));
            dispatchPurchase(pendingPurchase, bean);
        } catch (Exception e) {
            LogUtils.logError(e.toString());
            // IabHelper runs only one async operation at a time, so a busy helper ends the
            // activity with 2002.
            if (!iabHelper.getAsyncInProgress()) {
                iabHelper.consumeAsync(pendingPurchase, consumeListener); // google消耗
            } else {
                finishWithError(CODE_IAB_ERROR, "iabHelper more thread operate");
            }
            e.printStackTrace();
        }
    }

    /**
     * send result according to the transfer type
     *
     * @param purchase is the Purchase
     * @param goodsBean is the GpGoodsBean
     */
    private void sendPurchaseResult(final Purchase purchase, final GpGoodsBean goodsBean) {
        // Stored before the checks below so that onSdkConsumeSuccess still finds it.
        pendingPurchase = purchase;
        switch (transferType) {
            case TRANSFER_AIDL:
                if (payService == null || purchase == null) {
                    return;
                }
                // Receipt and signature go to the service for consumption on its side. The store
                // consume waits for onSuccess.
                goodsBean.setReceipt(purchase.getOriginalJson());
                goodsBean.setSignature(purchase.getSignature());
                try {
                    LogUtils.logDebug("yy", "SDK消单");

                    // Binder callbacks arrive off the main thread, hence runOnUiThread before
                    // touching the helper or the activity.
                    payService.consumeBySDK(goodsBean, new IConsumeCallback.Stub() {
                        @Override
                        public void onSuccess() throws RemoteException {
                            hostActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LogUtils.logError("sdk 服务器消费成功，调用google消费接口");
                                    LogUtils.logDebug("yy", "SDK消单成功");
                                    if (iabHelper != null) {
                                        if (!iabHelper.getAsyncInProgress()) {
                                            iabHelper.consumeAsync(purchase,consumeListener); // google消耗
                                        } else {
                                            finishWithError(CODE_IAB_ERROR, "iabHelper more thread operate");
                                        }
                                        // After a fresh purchase, payRequested has already been
                                        // cleared, so the activity finishes with 200 without
                                        // waiting for the store consume. For an owned purchase
                                        // found while a payment is requested, the activity stays
                                        // open and the consume's handler message launches the new
                                        // purchase.
                                        if (!payRequested) {
                                            finishOk();
                                        }
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFail(final int errorCode, final String errorMsg) throws RemoteException {
                            hostActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LogUtils.logDebug("yy", "consumeBySDK onFail--errorCode=" + errorCode + "--errorMsg=" + errorMsg);
                                    finishWithError(errorCode, errorMsg);
                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logError(e.toString());
                    finishWithError(CODE_EXCEPTION, e.toString()); // paySDK发生异常
                }
                break;
            case TRANSFER_FOR_RUSULT:
                goodsBean.setReceipt(purchase.getOriginalJson());
                goodsBean.setSignature(purchase.getSignature());
                pendingPurchase = purchase;
                Bundle bundle = new Bundle();
                bundle.putParcelable("gpGoods", goodsBean);
                // Finishes with 300. The store consume happens only if onSdkConsumeSuccess is
                // later called on this instance.
                finishForSdkConsume(bundle);
                break;
            default:
                break;
        }
    }

    /**
     * Second half of the 5001 path: consumes the stored purchase at the store, then finishes with
     * 200 unless a payment is still requested, in which case the consume callback launches it.
     */
    public void onSdkConsumeSuccess() {
        LogUtils.logError("sdk 服务器消费成功，调用google消费接口");
        LogUtils.logError("SDK消单成功");
        if (iabHelper != null && pendingPurchase != null) {
            if (!iabHelper.getAsyncInProgress()) {
                iabHelper.consumeAsync(pendingPurchase,consumeListener); // google消耗
            } else {
                finishWithError(CODE_IAB_ERROR, "iabHelper more thread operate");
            }
            if (!payRequested) {
                finishOk();
            }
        }else{
            finishWithError(CODE_INVALID_ARGUMENT, "iabHelper or purchase is null");
        }
    }

    /**
     * dispatch according the type
     *
     * @param pendingPurchase is the Purchase
     * @param bean is the GpGoodsBean
     */
    private void dispatchPurchase(Purchase pendingPurchase, GpGoodsBean bean) {
        switch (transferType) {
            case TRANSFER_AIDL:
                if (payService == null) {
                    // a bound service connects later and the setup it starts finds the purchase
                    // owned; only a failed binding has turned to the activity result already
                    if (!bindPayService(hostActivity)) {
                        // When binding fails with a non-null activity, bindPayService has already
                        // switched transferType to TRANSFER_FOR_RUSULT and restarted setup, so
                        // this call takes that branch.
                        dispatchPurchase(pendingPurchase, bean);
                    }
                } else {
                    sendPurchaseResult(pendingPurchase, bean);
                }
                break;
            case TRANSFER_FOR_RUSULT:
                sendPurchaseResult(pendingPurchase, bean);
                break;
            default:
                break;
        }
    }

    /**
     * @param activity is the target Activity
     * @return true or false
     */
    private boolean bindPayService(Activity activity) {
        boolean bound = false;
        if(activity == null){
            LogUtils.logError("the activity is null");
            finishWithError(CODE_INVALID_ARGUMENT, "the activity is null");
        }else{
            Intent intent = new Intent();
            intent.setPackage(packageName);
            String strServiceAction = String.format("%s://aidl_service", packageName);
            intent.setData(Uri.parse(strServiceAction));
            List<ResolveInfo> services = activity.getPackageManager().queryIntentServices(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (services == null) {
                // not found service
                Log.e("yy", "not find the service");
            } else {
                bound = activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            serviceBound = bound;
            // A failed bind falls back to the activity-result path, which starts setup
            // immediately.
            if (!bound) {
                startTransfer(activity, RESULT_REQUEST_RESULT);
            }
            Log.e("yy", "bind service--" + bound + "------" + strServiceAction);
        }
        return bound;
    }

    /**
     * unbinder Service
     *
     * @param activity is the target Activity
     */
    private void unbindPayService(Activity activity) {
        // Android requires unbinding through the same context that bound, which here is the static
        // hostActivity.
        if (serviceConnection != null && serviceBound) {
            activity.unbindService(serviceConnection);
        }
    }

    /**
     * the ServiceConnection
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface turns the binder into the AIDL proxy. Setup starts only after this, so
            // AIDL dispatch during the normal flow sees a non-null service.
            payService = IPayPluginService.Stub.asInterface(service);
            LogUtils.logError("service connect success");
            startIabSetup(hostActivity, GPPayManager.this.key);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            payService = null;
            LogUtils.logError("service disconnected");
        }
    };

    /**
     * initial google paySDK
     * @param activity is the target Activity
     * @param key is the key of google
     */
    public void startIabSetup(Activity activity, String key) {
        try {
            LogUtils.logError("google play key=======================" + key);
            iabHelper = new IabHelper(activity, key);
            iabHelper.startSetup(// 初始化，连接谷歌服务
                    new IabHelper.OnIabSetupFinishedListener() {
                        @Override
                        public void onIabSetupFinished(IabResult result) {
                            // Clearing the helper makes later null checks end the flow with errors
                            // instead of using a helper whose setup failed.
                            if (!result.isSuccess()) {
                                iabReady = false;
                                iabHelper = null;
                                finishWithError(CODE_IAB_ERROR, result.getMessage());
                            } else {
                                iabReady = true;
                                if (!iabHelper.getAsyncInProgress()) {
                                    iabHelper.queryInventoryAsync(inventoryListener);  // 查询库存(内部启用异步访问的逻辑)
                                } else {
                                    finishWithError(CODE_IAB_ERROR, "iabHelper more thread operate");
                                }
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logError(e.toString());
            finishWithError(CODE_EXCEPTION, e.toString()); // paySDK发生异常
        }
    }

    /**
     * The no-argument Handler uses the Looper of the thread that builds the manager. Every
     * message, whatever its content, launches the purchase flow if requestPay has been called.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message message) {
            if (payRequested) {
                launchPayFlow();
            }
        }
    };

    //query the result
    IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            LogUtils.logError("Query inventory result.isFailure()" + result.isFailure());
            if (result.isFailure()) {
                //如果查询失败，报告错误
                finishWithError(CODE_IAB_ERROR, "Query inventory result.isFailure()" + result.isFailure());
            } else {
                LogUtils.logError("Query inventory was successful. === " + inventory);
                if (productId == null) {
                    LogUtils.logError("google init pruducts is null");
                } else {
                    // Only this product is checked. An owned consumable must be consumed before it
                    // can be bought again.
                    Purchase tmpPurcheds = inventory.getPurchase(productId);
                    LogUtils.logError("premiumPurchase end === " + tmpPurcheds);
                    if (tmpPurcheds != null) {
                        LogUtils.logError("需要消单");
                        handleOwnedPurchase(tmpPurcheds);
                    } else {
                        LogUtils.logError("不需要消单，直接支付");
                        handler.sendEmptyMessage(0);
                    }
                }
            }
        }
    };

    //google callback
    IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {// called when the purchase flow finishes
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            LogUtils.logError(" OnIabPurchaseFinishedListener purchase" + purchase);
            LogUtils.logError(" OnIabPurchaseFinishedListener result.isFailure()" + result.isFailure());
            LogUtils.logError("谷歌支付结果=" + result.isSuccess());
            if (result.isFailure()) {
                finishWithError(CODE_IAB_ERROR, " OnIabPurchaseFinishedListener result.isFailure()" + result.isFailure());
            } else {
                GpGoodsBean bean;
                try {
                    // Reads back the payload launchPayFlow attached. A missing key ends the flow
                    // with -11000.
                    JSONObject jsonBean = new JSONObject(purchase.getDeveloperPayload());
                    bean = new GpGoodsBean();
                    bean.setChannel(jsonBean.getString("channel"));
                    bean.setCurrency(jsonBean.getString("currency"));
                    bean.setMoney(jsonBean.getString("money"));
                    bean.setTransactionId(jsonBean.getString("transactionId"));
                    dispatchPurchase(purchase, bean);
                } catch (Exception e) {
                    LogUtils.logError(e.toString());
                    finishWithError(CODE_EXCEPTION, e.toString()); // paySDK发生异常
                }
                // Cleared after dispatch so that the service's later onSuccess finishes the
                // activity rather than waiting to launch another purchase.
                payRequested = false;
            }
        }
    };

    IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            LogUtils.logError(" OnConsumeFinishedListener purchase" + purchase);
            LogUtils.logError(" OnConsumeFinishedListener result.isSuccess()" + result.isSuccess());
            LogUtils.logDebug("yy", "谷歌消单结果--" + result.isSuccess());
            // Sent whether the consume succeeded or failed, and it starts a purchase only while
            // payRequested is still true.
            handler.sendEmptyMessage(0);
        }
    };

    private void launchPayFlow() {
        if (goods != null) {
            LogUtils.logError("start to pay--" + goods.toString());
            // These four keys are the payload that handleOwnedPurchase and purchaseListener parse.
            // JSONObject.put drops a key whose value is null, and the later getString on that key
            // then throws.
            JSONObject jsonBean = new JSONObject();
            try {
                jsonBean.put("transactionId", goods.getTransactionId());
                jsonBean.put("channel", goods.getChannel());
                jsonBean.put("currency", goods.getCurrency());
                jsonBean.put("money", goods.getMoney());
            } catch (Exception err) {
                err.printStackTrace();
            }
            if (iabHelper == null) {
                finishWithError(CODE_EXCEPTION, "the iabHelper is null"); // paySDK发生异常
            } else {
                if (!iabHelper.getAsyncInProgress()) {
                    iabHelper.launchPurchaseFlow(hostActivity, productId, requestCode, purchaseListener, jsonBean.toString());// 启动支付界面
                } else {
                    finishWithError(CODE_IAB_ERROR, "iabHelper more thread operate");
                }
            }
        }
    }

    /**
     * 接收Activity回传的结果
     * @param requestCode  is request
     * @param resultCode is result
     * @param data is the Intent
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (iabHelper != null) {
            iabHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * resource release
     */
    public void release() {
        // Unbinds through the static hostActivity, the activity most recently passed in.
        unbindPayService(hostActivity);
    }

    public void finishOk() {
        hostActivity.setResult(RESULT_OK_CODE);
        hostActivity.finish();
    }

    public void finishForSdkConsume(Bundle bundle) {
        Intent intent = new Intent();
        intent.putExtras(bundle);
        hostActivity.setResult(SDK_CONSUME_CODE, intent);
        hostActivity.finish();
        LogUtils.logError("setResultForSDKConsume");
    }

    public void finishWithError(int errorCode, String errorMsg) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("errorCode", errorCode);
        bundle.putString("errorMsg",errorMsg);
        intent.putExtras(bundle);
        LogUtils.logError("setResultError--errorCode=" + errorCode + "--errorMsg=" + errorMsg);
        hostActivity.setResult(RESULT_FAILED, intent);
        hostActivity.finish();
    }

    /**
     * singleton management
     * @param activity is the target Activity
     * @param args is the pay arguments
     * @return GPPayManager
     */
    public static GPPayManager getInstance(Activity activity, Bundle args) {
        // The host activity is replaced on every call, even when the existing instance built from
        // the first arguments is returned.
        hostActivity = activity;
        if (instance == null) {
            instance = new GPPayManager(activity, args);
        }
        return instance;
    }

    /**
     * recreate
     * @param activity is the target Activity
     * @param args is the pay arguments
     * @return GPPayManager
     */
    public static GPPayManager createInstance(Activity activity, Bundle args) {
        hostActivity = activity;
        // Builds a new instance, which parses the arguments again and starts a new transfer. The
        // earlier instance's service binding is not released by this.
        instance = new GPPayManager(activity, args);
        return instance;
    }

    /**
     * the transfer enum
     */
    public enum TransferType {
        TRANSFER_AIDL,// the result is sent through the AIDL service
        TRANSFER_FOR_RUSULT // the result is sent back as the activity result
    }

    /**
     * user cancel
     */
    public void onUserCancel() {
        finishWithError(CODE_USER_CANCEL, "user cannel");
    }
}
