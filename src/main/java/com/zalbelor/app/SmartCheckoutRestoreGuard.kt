/*
 * Lifecycle callbacks that catch the checkout activity being created while no Flutter engine is
 * cached under the key. They initialize the engine and mark that activity. Once the activity's
 * onCreate has run, it is finished without an animation, and if it was alone in its task,
 * MainActivity starts in a fresh, cleared task. The restoredActivities set carries the mark from
 * pre-create to post-create.
 */
package com.zalbelor.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import com.prinevo.SmartCheckout
import io.flutter.embedding.engine.FlutterEngineCache

/**
 * When the Smart Checkout activity is created without a cached Flutter engine,
 * initializes the engine, finishes that activity and, if it was the task root,
 * relaunches MainActivity in a fresh task.
 */
class SmartCheckoutRestoreGuard : Application.ActivityLifecycleCallbacks {
  /**
   * Marked activities wait here until onActivityPostCreated consumes them; onActivityDestroyed
   * removes any that never got there.
   */
  private val restoredActivities = mutableSetOf<Activity>()

  /**
   * The platform calls this hook only on API 29 and later, so on older devices nothing is ever
   * marked.
   */
  override fun onActivityPreCreated(activity: Activity, savedInstanceState: Bundle?) {
    if (!isSmartCheckout(activity)) return
    if (FlutterEngineCache.getInstance().contains(SmartCheckout.ENGINE_ID)) return

    // Initialization errors are swallowed, and the activity is still marked and finished.
    runCatching {
      SmartCheckout.initializeEngine(activity.applicationContext)
    }
    restoredActivities.add(activity)
  }

  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

  // After the activity's own onCreate, so its opening fade cannot replace the override below.
  override fun onActivityPostCreated(activity: Activity, savedInstanceState: Bundle?) {
    // remove returns true only for a marked activity, so each one is handled once.
    if (!restoredActivities.remove(activity)) return

    activity.finish()
    activity.overridePendingTransition(0, 0)

    // With other activities beneath it, finishing simply returns to them; only a root activity
    // needs MainActivity relaunched.
    if (activity.isTaskRoot) {
      activity.startActivity(
        Intent(activity, MainActivity::class.java).apply {
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
      )
    }
  }

  override fun onActivityStarted(activity: Activity) = Unit
  override fun onActivityResumed(activity: Activity) = Unit
  override fun onActivityPaused(activity: Activity) = Unit
  override fun onActivityStopped(activity: Activity) = Unit

  override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

  override fun onActivityDestroyed(activity: Activity) {
    restoredActivities.remove(activity)
  }

  /**
   * Exact class-name match, so subclasses are not treated as the checkout activity.
   */
  private fun isSmartCheckout(activity: Activity): Boolean =
    activity.javaClass.name == SMART_CHECKOUT_ACTIVITY

  companion object {
    private const val SMART_CHECKOUT_ACTIVITY = "com.prinevo.SmartCheckoutActivity"
  }
}
