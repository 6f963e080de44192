package com.garvalin.manager

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Keeps the app's live activities, so that they can all be finished at once.
 */
class MyActivityManager : Application.ActivityLifecycleCallbacks {

    companion object {
        val instance: MyActivityManager by lazy {
            MyActivityManager()
        }
    }

    private val activities = ArrayList<Activity>()

    fun finishAllActivities() {
        for (activity in ArrayList(activities)) {
            activity.finish()
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activities.add(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        activities.remove(activity)
    }

    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
