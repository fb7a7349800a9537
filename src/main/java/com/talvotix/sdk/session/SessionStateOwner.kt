package com.talvotix.sdk.session

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The whole app's foreground state, from the count of started activities: the first start is a
 * return to the foreground, the last stop a move to the background.
 */
object SessionStateOwner {

    internal val foregroundActions = CopyOnWriteArrayList<() -> Unit>()
    internal val backgroundActions = CopyOnWriteArrayList<() -> Unit>()
    private var startedActivities = 0
    private var application: Application? = null

    private val callbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) {
            // With post-increment, the actions run only when the count goes from 0 to 1, that is,
            // on the first start after every activity stopped.
            if (startedActivities++ == 0) foregroundActions.forEach { it() }
        }

        override fun onActivityStopped(activity: Activity) {
            // The guard keeps the count from going below zero on a stop without a counted start,
            // such as an activity started before registration.
            if (startedActivities > 0 && --startedActivities == 0) backgroundActions.forEach { it() }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    /**
     * Registers once per application. The actions of an earlier client are dropped: the newest
     * client owns the app's foreground and background.
     */
    fun init(app: Application) {
        // The lists are cleared before the same-app check, so calling init again with the same app
        // also drops the earlier actions.
        foregroundActions.clear()
        backgroundActions.clear()
        if (application === app) return
        application?.unregisterActivityLifecycleCallbacks(callbacks)
        application = app
        // Activities already started in a newly registered app are not counted until they start
        // again.
        startedActivities = 0
        app.registerActivityLifecycleCallbacks(callbacks)
    }
}

fun SessionStateOwner.onForeground(action: () -> Unit) {
    foregroundActions.add(action)
}

fun SessionStateOwner.onBackground(action: () -> Unit) {
    backgroundActions.add(action)
}
