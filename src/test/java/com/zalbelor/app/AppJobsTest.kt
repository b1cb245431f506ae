/*
 * Tests the app's own code under Robolectric, with MainApplication, which comes from the manifest,
 * as the application. hostPackages reads the package list from MainApplication's host.
 * tokenFailureDetails runs FcmDiagnosticsModule through the module the app's package creates and
 * collects every settlement of its promise. Shadows stand in for Play Services and Firebase
 * Messaging where a test names them. The guard tests launch SmartCheckoutActivity with the intent
 * a restored task would hold, and check what SmartCheckoutRestoreGuard, registered by
 * MainApplication.onCreate, does to it. AppStart reuses these helpers.
 */
package com.zalbelor.app

import android.content.Context
import android.content.Intent
import com.facebook.react.ReactApplication
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.shell.MainReactPackage
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.Tasks
import com.prinevo.SmartCheckout
import com.prinevo.SmartCheckoutActivity
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngineCache
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper

/** The packages that MainApplication's ReactNativeHost lists, as React Native asks for them. */
fun hostPackages(): List<ReactPackage> {
  // The cast fails if the manifest's application is not a ReactApplication.
  val host = (RuntimeEnvironment.getApplication() as ReactApplication).reactNativeHost
  @Suppress("UNCHECKED_CAST")
  return host.javaClass.getDeclaredMethod("getPackages").apply { isAccessible = true }.invoke(host) as List<ReactPackage>
}

/** Runs getTokenFailureDetails through the module that the app's package creates; returns each settlement. */
fun tokenFailureDetails(onResolve: (Any?) -> Unit = {}): List<Any?> {
  val settled = mutableListOf<Any?>()
  // The resolve callback records before it runs onResolve, so an onResolve that throws still
  // leaves one entry. A rejection adds "rejected".
  val promise = PromiseImpl({ settled.add(it[0]); onResolve(it[0]) }, { settled.add("rejected") })
  val context = BridgeReactContext(RuntimeEnvironment.getApplication())
  // single() fails unless the host lists exactly one FcmDiagnosticsPackage and that package
  // creates exactly one module.
  val module = hostPackages().filterIsInstance<FcmDiagnosticsPackage>().single().createNativeModules(context).single()
  (module as FcmDiagnosticsModule).getTokenFailureDetails(promise)
  // Runs the work queued on the main looper, so settlements posted there arrive before the list is
  // returned.
  ShadowLooper.idleMainLooper()
  return settled
}

/** The intent that SmartCheckoutActivity.start sends, as a restored task holds it. */
fun checkoutIntent(): Intent = FlutterActivity.CachedEngineIntentBuilder(SmartCheckoutActivity::class.java, "flutter_engine")
  .build(RuntimeEnvironment.getApplication())

@Implements(GoogleApiAvailability::class)
class ThrowingPlayServicesShadow {
  @Implementation
  fun isGooglePlayServicesAvailable(context: Context): Int = throw IllegalStateException("lookup failed")
}

@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
  @Before
  fun noEngine() = FlutterEngineCache.getInstance().remove(SmartCheckout.ENGINE_ID)

  /**
   * Expects exactly one settlement, which is the resolved map.
   */
  private fun details() = (tokenFailureDetails().single() as JavaOnlyMap).toHashMap()

  private fun causes(details: Map<String, Any?>) = (details["causes"] as JavaOnlyArray).toArrayList()

  @Test
  fun hostListsTheDiagnosticsPackageBesideMainReactPackage() {
    val context = BridgeReactContext(RuntimeEnvironment.getApplication())
    val diagnostics = hostPackages().filterIsInstance<FcmDiagnosticsPackage>().single()
    assertTrue(hostPackages().any { it is MainReactPackage })
    assertEquals(listOf("FcmDiagnostics"), diagnostics.createNativeModules(context).map { it.name })
    assertTrue(diagnostics.createViewManagers(context).isEmpty())
  }

  @Test
  fun withoutFirebaseAppTheReflectiveCallIsTheOnlyCause() {
    val details = details()
    assertEquals(false, details["retryWorked"])
    // Without a Firebase app the reflective call fails, and its InvocationTargetException, with a
    // null message, is the only entry in the cause chain.
    assertEquals(listOf("java.lang.reflect.InvocationTargetException: null"), causes(details))
    // The test reads the status as a Double and turns it into an Int before looking up its name.
    val status = (details["playServicesStatus"] as Double).toInt()
    assertEquals(GoogleApiAvailability.getInstance().getErrorString(status), details["playServicesStatusName"])
    assertTrue(details.containsKey("playServicesVersion"))
  }

  @Test
  @Config(shadows = [ThrowingPlayServicesShadow::class], instrumentedPackages = ["com.google.android.gms.common"])
  fun aThrowingPlayServicesLookupLeavesOnlyTheStatusName() {
    val details = details()
    // When the lookup throws, the name holds "error: " followed by the exception's class, and
    // neither number is put in the map.
    assertEquals("error: java.lang.IllegalStateException", details["playServicesStatusName"])
    assertFalse(details.containsKey("playServicesStatus") || details.containsKey("playServicesVersion"))
  }

  @Test
  @Config(shadows = [FirebaseMessagingShadow::class], instrumentedPackages = ["com.google.firebase.messaging"])
  fun tokenTaskOutcomesSettleOnceAndNeverReject() {
    // A token is set before each step because it is shared through the shadow's companion. The
    // causes list the chain in order: the wrapper first, then the IOException inside it.
    FirebaseMessagingShadow.token = Tasks.forException(RuntimeException("wrapper", IOException("SERVICE_NOT_AVAILABLE")))
    assertEquals(listOf("java.lang.RuntimeException: wrapper", "java.io.IOException: SERVICE_NOT_AVAILABLE"), causes(details()))

    FirebaseMessagingShadow.token = Tasks.forResult("token")
    val worked = details()
    // With a token the retry succeeds and no causes are listed.
    assertEquals(true, worked["retryWorked"])
    assertTrue(causes(worked).isEmpty())
    // Even when the resolve callback throws, there is exactly one settlement, so the promise is
    // not also rejected.
    assertEquals(1, tokenFailureDetails { throw IllegalStateException("bridge gone") }.size)
  }

  @Test
  fun guardRestoresCheckoutWithoutEngineAndRelaunchesMainAtTheRoot() {
    val checkout = Robolectric.buildActivity(SmartCheckoutActivity::class.java, checkoutIntent()).create().get()
    // The engine is expected to be cached after the guard runs, though it was removed before the
    // test.
    assertTrue(FlutterEngineCache.getInstance().contains(SmartCheckout.ENGINE_ID))
    assertTrue(checkout.isFinishing)
    // No enter animation is set, unlike a normal launch, which fades in.
    assertEquals(0, shadowOf(checkout).pendingTransitionEnterAnimationResourceId)
    val relaunch = shadowOf(checkout).nextStartedActivity
    assertEquals(MainActivity::class.java.name, relaunch.component!!.className)
    // The flags must equal exactly these two, so that MainActivity starts a fresh task with
    // nothing restored beneath it.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, relaunch.flags)
  }

  @Test
  fun guardStartsNothingBelowTheRootAndLeavesACachedEngineAlone() {
    val controller = Robolectric.buildActivity(SmartCheckoutActivity::class.java, checkoutIntent())
    // Set before create, so the guard sees an activity that is not the task root when it runs.
    shadowOf(controller.get()).setIsTaskRoot(false)
    val notRoot = controller.create().get()
    assertTrue(notRoot.isFinishing)
    // Below the root the activity only finishes, and nothing is relaunched.
    assertNull(shadowOf(notRoot).nextStartedActivity)

    // The test expects the first launch to have left the engine cached, so this activity is
    // expected to stay open.
    val withEngine = Robolectric.buildActivity(SmartCheckoutActivity::class.java, checkoutIntent()).create().get()
    assertFalse(withEngine.isFinishing)
  }
}
