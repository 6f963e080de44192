/*
 * Forwards game and app events to two analytics SDKs, AppsFlyer and the Facebook SDK's
 * AppEventsLogger, through one shared, lazily created instance. init stores the Application and
 * starts both SDKs. Most track methods then send only when the AppsFlyer dev key resource or the
 * Facebook app id resource is non-empty, and for Facebook only once the SDK reports it is
 * initialized. dispatchIntent routes a broadcast's integer "type" extra to the matching track
 * method, passing string extras as its arguments, or, for one code, ends the app's own process.
 * dispatchIntent prefers the Application saved by init over the caller's context, so init is
 * expected to run first.
 */
package com.garvalin.manager

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Process
import com.garvalin.app.R
import com.evrania.util.DeviceUtil
import com.garvalin.util.EventUtil
import com.evrania.util.LogUtils
import com.appsflyer.AFInAppEventParameterName
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger
import java.math.BigDecimal
import java.util.Currency

class AnalManager {

    // 单例实现
    companion object {
        /**
         * Created on first access; every caller shares this one object and the application it
         * holds.
         */
        val instance: AnalManager by lazy {
            AnalManager()
        }
    }

    /**
     * Null until init runs; dispatchIntent falls back to the context it is given while this is
     * null.
     */
    private var application: Application? = null

    /**
     * Sets up AppsFlyer first, then Facebook. Each SDK's setup is independent, so an empty dev key
     * skips only the AppsFlyer part.
     */
    fun init(application: Application) {
        this.application = application
        val devKey = application.getString(R.string.mg_appsflyer_dev_key)
        if (devKey.isNullOrEmpty().not()) {
            // The conversion callbacks only log their own names; attribution data passed to them
            // is not kept.
            AppsFlyerLib.getInstance().init(devKey, object : AppsFlyerConversionListener{
                override fun onAppOpenAttribution(map: MutableMap<String, String>) {
                    LogUtils.logError("onAppOpenAttribution")
                }

                override fun onAttributionFailure(s: String) {
                    LogUtils.logError("onAttributionFailure")
                }

                override fun onInstallConversionDataLoaded(map: MutableMap<String, String>) {
                    LogUtils.logError("onInstallConversionDataLoaded")
                }

                override fun onInstallConversionFailure(s: String) {
                    LogUtils.logError("onInstallConversionFailure")
                }

            }, application)
            // The Android id is handed over before startTracking so that tracking starts with it
            // already set.
            AppsFlyerLib.getInstance().setAndroidIdData(DeviceUtil.getAndroidId(application))
            AppsFlyerLib.getInstance().startTracking(application)
        }
        // If the SDK is not yet initialized, activateApp is deferred to the init callback;
        // otherwise it runs at once. Either way it is called once per init.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(application, object : FacebookSdk.InitializeCallback {
                override fun onInitialized() {
                    AppEventsLogger.activateApp(application)
                }
            })
        } else {
            AppEventsLogger.activateApp(application)
        }
    }

    /**
     * Sends only when Facebook is already initialized, using the default logger rather than the
     * configured app id, and sends nothing to AppsFlyer.
     */
    fun logTutorialComplete(context: Activity) {
        if (FacebookSdk.isInitialized()) {
            val logger = AppEventsLogger.newLogger(context)
            logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL)
        }
    }

    /**
     * AppsFlyer receives an empty "registration" event. Facebook receives a completed-registration
     * event carrying method, which may be null, and only when the app id resource is non-empty and
     * the SDK is initialized.
     */
    fun trackRegistration(method : String?, context : Context?) {
        LogUtils.logError("注册打点===============================")
        val devKey = context?.getString(R.string.mg_appsflyer_dev_key)
        if (devKey != null && devKey != "") {
            var eventValue: Map<String, Any> = HashMap()
            AppsFlyerLib.getInstance().trackEvent(context, "registration", eventValue);
        }
        val facebookID = context?.getString(R.string.mg_facebook_login_id)
        if (FacebookSdk.isInitialized()) {
            if (facebookID != null && facebookID != "") {
                var logger = AppEventsLogger.newLogger(context, facebookID)
                val parameters = Bundle()
                parameters.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, method)
                logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION,parameters)
            }
        }
    }

    /**
     * Only AppsFlyer is notified, with an empty "login" event; userId is not sent.
     */
    fun trackLogin(userId : String?, context : Context?) {
        LogUtils.logError("登录打点===============================")
        val devKey = context?.getString(R.string.mg_appsflyer_dev_key)
        if (devKey != null && devKey != "") {
            var eventValue: Map<String, Any> = HashMap()
            AppsFlyerLib.getInstance().trackEvent(context, "login", eventValue);
        }
    }

    /**
     * The amount and currency reach the two SDKs in different forms. Facebook gets a BigDecimal
     * and a Currency, while AppsFlyer gets the raw strings.
     */
    fun trackPurchase(userId : String?, gameOrderId : String?, money : String?, currency : String?, context : Context?) {
        LogUtils.logError("支付打点===============================")
        LogUtils.logError("===currency==" + currency + "===money==" + money + "===gameOrderId==" + gameOrderId)
        // The method returns early only when all three values are null. If, say, only gameOrderId
        // is set, the event is still sent with a zero amount.
        if (currency == null && money == null && gameOrderId == null) return
        val facebookID = context?.getString(R.string.mg_facebook_login_id)
        if (FacebookSdk.isInitialized()) {
            if (facebookID != null && facebookID != "") {
                var logger = AppEventsLogger.newLogger(context, facebookID)
                val params = Bundle()
                params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "gameOrderId")
                params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, gameOrderId)
                // An amount that is not a plain decimal number counts as 0, and an unknown currency
                // code as none.
                if (currency.isNullOrEmpty()) {
                    logger.logPurchase(money?.toBigDecimalOrNull() ?: BigDecimal.ZERO, null, params)
                } else {
                    // For example, money "9.99" with currency "USD" logs 9.99 in US dollars. With
                    // currency "XYZ", Currency.getInstance throws IllegalArgumentException, which
                    // runCatching turns into null.
                    logger.logPurchase(money?.toBigDecimalOrNull() ?: BigDecimal.ZERO,
                        runCatching { Currency.getInstance(currency) }.getOrNull(), params)
                }
            }
        }
        // The AppsFlyer step runs whether or not the Facebook step did.
        val devKey = context?.getString(R.string.mg_appsflyer_dev_key)
        if (devKey != null && devKey != "") {
            var eventValue: MutableMap<String, Any> = HashMap()
            // Here money is not parsed, so "abc" is sent as "abc" while Facebook got 0. A null
            // amount becomes "0" and a null currency becomes "".
            eventValue.put(AFInAppEventParameterName.REVENUE, money?:"0" )
            eventValue.put(AFInAppEventParameterName.CURRENCY, currency?:"" )
            AppsFlyerLib.getInstance().trackEvent(context, "purchase", eventValue)
        }
    }

    /**
     * Both SDKs receive the literal name "Create Role" with no parameters.
     */
    fun trackCreateRole(context : Context?) {
        LogUtils.logError("创角打点===============================")
        val devKey = context?.getString(R.string.mg_appsflyer_dev_key)
        if (devKey != null && devKey != "") {
            var eventValue: Map<String, Any> = HashMap()
            AppsFlyerLib.getInstance().trackEvent(context, "Create Role", eventValue);
        }
        val facebookID = context?.getString(R.string.mg_facebook_login_id)
        if (FacebookSdk.isInitialized()) {
            if (facebookID != null && facebookID != "") {
                AppEventsLogger.newLogger(context, facebookID).logEvent("Create Role")
            }
        }
    }

    /**
     * A null eventName is sent as "unknown" to both SDKs, so separate null events cannot be told
     * apart.
     */
    fun trackCustomEvent(context: Context?, eventName : String?) {
        LogUtils.logError("额外事件打点===============================")
        val devKey = context?.getString(R.string.mg_appsflyer_dev_key)
        if (devKey.isNullOrEmpty().not()) {
            var eventValue: Map<String, Any> = HashMap()
            AppsFlyerLib.getInstance().trackEvent(context, eventName?:"unknown", eventValue);
        }
        val facebookID = context?.getString(R.string.mg_facebook_login_id)
        if (FacebookSdk.isInitialized()) {
            if (facebookID != null && facebookID != "") {
                AppEventsLogger.newLogger(context, facebookID).logEvent(eventName?:"unknown")
            }
        }
    }

    /**
     * A null levelTag stops the method before either SDK is called. Otherwise AppsFlyer gets the
     * tag as is and Facebook gets it with a prefix, e.g. "lv10" becomes "Fb_lv10".
     */
    fun trackLevelReached(context: Context?, levelTag : String?) {
        LogUtils.logError("等级到达打点===============================")
        if (levelTag == null) return;
        val devKey = context?.getString(R.string.mg_appsflyer_dev_key)
        if (devKey != null && devKey != "") {
            var eventValue: Map<String, Any> = HashMap()
            AppsFlyerLib.getInstance().trackEvent(context, levelTag, eventValue);
        }
        val facebookID = context?.getString(R.string.mg_facebook_login_id)
        if (FacebookSdk.isInitialized()) {
            if (facebookID != null && facebookID != "") {
                AppEventsLogger.newLogger(context, facebookID).logEvent("Fb_" + levelTag)
            }
        }
    }

    /**
     * Both SDKs receive the same name "gamelaunch".
     */
    fun trackGameLaunch(context : Context?) {
        LogUtils.logError("plugin init dot===============================")
        val devKey = context?.getString(R.string.mg_appsflyer_dev_key)
        if (devKey != null && devKey != "") {
            var eventValue: Map<String, Any> = HashMap()
            AppsFlyerLib.getInstance().trackEvent(context, "gamelaunch", eventValue);
        }
        val facebookID = context?.getString(R.string.mg_facebook_login_id)
        if (FacebookSdk.isInitialized()) {
            if (facebookID != null && facebookID != "") {
                AppEventsLogger.newLogger(context, facebookID).logEvent("gamelaunch")
            }
        }
    }

    /**
     * The event name comes from EventUtil, and nothing is sent when that name is null. This method
     * does not check the dev key resource.
     */
    fun trackConfiguredEvent(context: Activity) {
        val key = EventUtil.getEventName(context)
        if (key != null) {
            var eventValue: Map<String, Any> = HashMap()
            AppsFlyerLib.getInstance().trackEvent(context, key, eventValue);
        }
    }

    /**
     * Unlike the methods above, these four send a fixed empty event name-only call to AppsFlyer
     * without checking the dev key resource or calling Facebook.
     */
    fun trackStartDownload(activity: Activity) {
        val eventValue: Map<String, Any> = HashMap()
        AppsFlyerLib.getInstance().trackEvent(activity, "start-down", eventValue)
    }

    fun trackEndDownload(activity: Context) {
        val eventValue: Map<String, Any> = HashMap()
        AppsFlyerLib.getInstance().trackEvent(activity, "end-down", eventValue)
    }

    fun trackVirInstallFinish(activity: Activity) {
        val eventValue: Map<String, Any> = HashMap()
        AppsFlyerLib.getInstance().trackEvent(activity, "vir-install-finish", eventValue)
    }

    fun trackReplaceLauncher(activity: Activity) {
        val eventValue: Map<String, Any> = HashMap()
        AppsFlyerLib.getInstance().trackEvent(activity, "replace-launcher", eventValue)
    }

    /**
     * Both a usable context and a non-null intent are required. Without either, the method only
     * logs and returns.
     */
    fun dispatchIntent(context: Context?, intent: Intent?) {
        LogUtils.logError("mkdot")
        // The stored Application wins over the passed context, so events are sent with the
        // application context once init has run.
        val myContext = application ?: context
        if (myContext == null) {
            LogUtils.logError("myContext is null!!!!")
            return
        }
        if (intent == null) {
            LogUtils.logError("broadcast intent is null!!!!")
            return
        }
        // The extras are read from the intent returned by VrIstManager, not from the intent that
        // was passed in.
        val myIntent = VrIstManager.instance.proxyIntent(intent)
        // A missing extra yields -1, which matches no branch, so the broadcast is ignored. Any
        // other unlisted code is ignored the same way.
        var intType = myIntent.getIntExtra("type", -1)
        LogUtils.logError("intent type $intType")
        // event type codes carried in the broadcast's "type" extra
        when (intType) {
            1000 -> {
                trackGameLaunch(myContext)
            }

            1001 -> {
                trackRegistration(myIntent.getStringExtra("userId"), myContext)
            }

            1002 -> {
                trackLogin(myIntent.getStringExtra("userId"), myContext)
            }

            1003 -> {
                trackPurchase(myIntent.getStringExtra("userId"), myIntent.getStringExtra("gameOrderId"), myIntent.getStringExtra("money"), myIntent.getStringExtra("currency"), myContext)
            }

            1004 -> {
                trackCreateRole(myContext)
            }

            1005 -> {
                trackLevelReached(myContext, myIntent.getStringExtra("levelTag"))
            }

            1006 -> {
                trackCustomEvent(myContext, myIntent.getStringExtra("eventName"))
            }

            // This code does not track anything; it ends the process instead.
            111111 -> {
                killAppProcesses(myContext)
            }
        }
    }

    /**
     * Before exiting, the method unregisters the receiver through VrIstManager and closes
     * activities through MyActivityManager.
     */
    private fun killAppProcesses(context: Context?) {
        LogUtils.logError("Receiver 111111")
        context?.let {
            VrIstManager.instance.unregisterMyReceiver(it)
        }
        val activityManager = context?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mylist = activityManager.runningAppProcesses
        val currentPID = Process.myPid() //获取当前应用程序的PID
        // The loop looks for the entry whose pid equals this process's own pid. Other running
        // processes of the app are left alone.
        for (ai in mylist) {
            val appProcessPID = ai.pid //PID
            if (appProcessPID == currentPID) {
                MyActivityManager.instance.finishAllActivities()
                LogUtils.logDebug("GameEventReceiver", "kill process :$appProcessPID")
                // killProcess is followed by System.exit(0), which also ends the process should
                // execution continue past killProcess.
                Process.killProcess(ai.pid)
                System.exit(0)
            }
        }
    }

}
