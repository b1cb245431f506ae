/*
 * Drives SmartCheckout and SmartCheckoutActivity under Robolectric, using the DartExecutor defined
 * in this project. Its Dart side is a handler that records each call in dartCalls and leaves that
 * call's Result open until a test answers it. fromDart sends calls the other way, and Reply
 * records how native code answered them. freshSdk runs before every test and clears the
 * process-wide engine cache and the SDK's pending request. installDart must run before dart() or
 * fromDart, because both need a cached engine. showBottomSheet only starts the activity; the
 * config reaches Dart once that activity is launched and resumed.
 */
package com.prinevo

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.WindowManager
import io.flutter.embedding.android.TransparencyMode
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.Result
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Records what a channel call answered. */
class Reply : Result {
  /**
   * Null until a reply arrives; each later reply overwrites it, so it holds only the last answer.
   */
  var answer: String? = null

  /**
   * success(true), for example, gives "success:true", the form the tests compare against.
   */
  override fun success(result: Any?) { answer = "success:$result" }
  /**
   * Keeps only the code; the message and details are dropped, so error("E", "x", 1) gives
   * "error:E".
   */
  override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = "error:$errorCode" }
  override fun notImplemented() { answer = "notImplemented" }
}

@RunWith(RobolectricTestRunner::class)
class SmartCheckoutTest {
  /**
   * Must match the channel that SmartCheckout uses; with any other name the Dart handler records
   * nothing and fromDart is answered with notImplemented.
   */
  private val channel = "prinevo_smartcheckout_flutter"
  /**
   * Only environment and sessionCode are set; configTextAndEnumLookups expects its text to be
   * "environment=sandbox&sessionCode=abc".
   */
  private val config = SmartCheckout.Config(SmartCheckout.Environment.SANDBOX, sessionCode = "abc")
  /**
   * Each entry pairs a call with its still-open Result; a test answers through .second and removes
   * entries it has handled.
   */
  private val dartCalls = mutableListOf<Pair<MethodCall, Result>>()
  private lateinit var host: Activity

  @Before
  fun freshSdk() {
    // FlutterEngineCache is one object for the whole process, so without this an engine from an
    // earlier test would be reused.
    FlutterEngineCache.getInstance().remove(SmartCheckout.ENGINE_ID)
    // Clears a request that an earlier test left pending; otherwise showBottomSheet would drop the
    // first request of this test.
    SmartCheckout.getInstance().onActivityDestroy()
    host = Robolectric.buildActivity(Activity::class.java).setup().get()
  }

  /**
   * The !! throws when no engine is cached, so call this only after initializeEngine, which
   * installDart does.
   */
  private fun dart(): DartExecutor = FlutterEngineCache.getInstance().get(SmartCheckout.ENGINE_ID)!!.dartExecutor

  private fun installDart() {
    SmartCheckout.initializeEngine(host)
    // The handler never answers, so every call sent to Dart stays pending until the test replies
    // through dartCalls.
    dart().setDartHandler(channel) { call, result -> dartCalls.add(call to result) }
  }

  /**
   * The arguments reach the native handler as given, and the returned Reply holds its answer.
   */
  private fun fromDart(method: String, arguments: Any?) = Reply().also { dart().invokeFromDart(channel, method, arguments, it) }

  /** Launches the activity that showBottomSheet started, if it started one. */
  private fun launchStarted() = shadowOf(host).nextStartedActivity?.let {
    // nextStartedActivity takes the intent off the list, so a second call gives null unless
    // another activity was started; setup runs through resume, which shows the UI.
    Robolectric.buildActivity(SmartCheckoutActivity::class.java, it).setup()
  }

  @Test
  fun initializeEngineCachesOneRunningEngineWithTheChannel() {
    // The second call below must keep the first engine rather than replace it.
    SmartCheckout.initializeEngine(host)
    val engine = FlutterEngineCache.getInstance().get("flutter_engine")!!
    SmartCheckout.initializeEngine(host)

    assertSame(engine, FlutterEngineCache.getInstance().get("flutter_engine"))
    assertTrue(engine.dartExecutor.isExecutingDart)
    // onClose is answered with true even though no sheet was requested, which shows the native
    // handler is already installed.
    assertEquals("success:true", fromDart("onClose", null).answer)
  }

  @Test
  fun showBottomSheetSendsTheConfigOnceTheUiShowsAndDropsASecondRequest() {
    installDart()
    SmartCheckout.showBottomSheet(host, config)
    // Nothing goes to Dart when the activity is merely started; the config is sent only after
    // launchStarted resumes it.
    assertTrue(dartCalls.isEmpty())
    launchStarted()!!

    assertEquals("showBottomSheet", dartCalls.single().first.method)
    assertEquals(config.toMap(), dartCalls.single().first.arguments)
    SmartCheckout.showBottomSheet(host, config)
    // The first request is still pending because its call was never answered, so no second
    // activity starts.
    assertNull(shadowOf(host).nextStartedActivity)
  }

  @Test
  fun pendingIsReleasedByEachDartReplyByAFailedStartAndByDestroy() {
    installDart()
    val replies = listOf<(Result) -> Unit>({ it.success(null) }, { it.error("E", null, null) }, { it.notImplemented() })
    // Each kind of reply (success, error, notImplemented) must release the pending request;
    // otherwise the next launchStarted() gives null and the !! throws.
    for (reply in replies) {
      SmartCheckout.showBottomSheet(host, config)
      launchStarted()!!
      reply(dartCalls.removeAt(0).second)
    }
    SmartCheckout.showBottomSheet(host, config)
    // This request's call to Dart is left unanswered; destroying the activity is what releases it.
    launchStarted()!!.destroy()

    val failing = object : ContextWrapper(host) {
      override fun startActivity(intent: Intent) = throw SecurityException("refused")
    }
    // The exception from startActivity reaches the caller.
    assertThrows(SecurityException::class.java) { SmartCheckout.showBottomSheet(failing, config) }
    SmartCheckout.showBottomSheet(host, config)
    // A new sheet still starts, so the failed start left no request pending.
    assertTrue(launchStarted() != null)
  }

  @Test
  fun dartCallbacksReachTheMatchingCallbackAndAreAnswered() {
    installDart()
    val got = mutableListOf<String>()
    SmartCheckout.showBottomSheet(host, config, SmartCheckout.Callbacks(
      onSuccess = { got.add("success $it") }, onError = { got.add("error $it") }, onClose = { got.add("close") }))

    assertEquals("success:true", fromDart("onSuccess", mapOf("orderId" to "42")).answer)
    assertEquals("success:true", fromDart("onError", mapOf("code" to "declined")).answer)
    assertEquals("success:true", fromDart("onClose", null).answer)
    // It is answered, yet got below has only three entries, so onSuccess without arguments does
    // not reach the callback.
    assertEquals("success:true", fromDart("onSuccess", null).answer)
    // An unknown method gets notImplemented and no callback.
    assertEquals("notImplemented", fromDart("onPaid", null).answer)
    assertEquals(listOf("success {orderId=42}", "error {code=declined}", "close"), got)
  }

  @Test
  fun customActionHandlerIsAnnouncedToDartAndCalledByIt() {
    installDart()
    val actions = mutableListOf<Map<String, Any?>>()
    SmartCheckout.setCustomActionHandler { actions.add(it) }

    // Registering the handler sends one call to Dart at once, before any sheet is shown.
    assertEquals("setCustomActionHandler", dartCalls.single().first.method)
    assertEquals("success:true", fromDart("onCustomAction", mapOf("name" to "coupon")).answer)
    assertEquals(listOf(mapOf("name" to "coupon")), actions)
  }

  @Test
  fun configTextAndEnumLookups() {
    // "Production" and "FLAT" still resolve, as the lowercase values in the map below show.
    val full = SmartCheckout.Config(SmartCheckout.Environment.from("Production"), "s", "k",
      Uri.parse("app://done"), 0.5, SmartCheckout.Style.from("FLAT"))
    assertEquals(mapOf("environment" to "production", "sessionCode" to "s", "partnerKey" to "k",
      "deepLink" to "app://done", "initialHeightFraction" to 0.5, "style" to "flat"), full.toMap())
    // Fields that are not set are left out, and the pairs are joined with "&".
    assertEquals("environment=sandbox&sessionCode=abc", config.toString())

    // Unknown names throw rather than fall back to a default.
    assertThrows(IllegalArgumentException::class.java) { SmartCheckout.Environment.from("staging") }
    assertThrows(IllegalArgumentException::class.java) { SmartCheckout.Style.from("square") }
  }

  @Test
  fun activityIsATransparentFadingOverlayAndANewIntentSendsTheConfigAgain() {
    installDart()
    SmartCheckout.showBottomSheet(host, config)
    val controller = launchStarted()!!
    val activity = controller.get()
    val window = activity.window

    // getTransparencyMode is overridden; the base class returns opaque.
    assertEquals(TransparencyMode.transparent, activity.getTransparencyMode())
    assertEquals(android.R.anim.fade_in, shadowOf(activity).pendingTransitionEnterAnimationResourceId)
    assertEquals(Color.TRANSPARENT, window.navigationBarColor)
    assertTrue(window.attributes.flags and WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS != 0)
    assertFalse(window.decorFitsSystemWindows())

    // Answering the first call releases it, so the next resume may send the config again.
    dartCalls.removeAt(0).second.success(null)
    // On resume the FlutterActivity here calls onFlutterUiDisplayed again, and the config is
    // expected to be sent a second time with the same map.
    controller.newIntent(Intent()).pause().resume()
    assertEquals(config.toMap(), dartCalls.single().first.arguments)

    activity.finish()
    assertEquals(android.R.anim.fade_out, shadowOf(activity).pendingTransitionExitAnimationResourceId)
  }

  @Test
  @Config(application = Application::class)
  fun activityFinishesAtOnceWithoutACachedEngine() {
    // The intent has no cached-engine extra and no engine is cached; creating the activity is
    // expected to finish it rather than throw.
    val intent = Intent(host as Context, SmartCheckoutActivity::class.java)
    val activity = Robolectric.buildActivity(SmartCheckoutActivity::class.java, intent).create().get()
    assertTrue(activity.isFinishing)
  }
}
