/*
 * Registers activity lifecycle callbacks with the application as soon as an instance is built;
 * every callback body is empty.
 */
package com.fast.easy.videodownloader.main

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Registers itself for the app's activity lifecycle.
 */
class MyLifeCycleCallBacks(app: Application) : Application.ActivityLifecycleCallbacks {

    /**
     * Registration happens in the constructor, so each instance built adds one more listener to
     * the application.
     */
    init {
        app.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
