/*
 * README example: shows a checkout sheet with a Config built from -Denvironment, -DsessionCode,
 * -DpartnerKey and -Dstyle. The stand-in's Dart side prints the map it received and answers with
 * onSuccess; the example prints what the callback got.
 */
package com.prinevo

import android.app.Activity
import io.flutter.embedding.engine.FlutterEngineCache
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CheckoutExample {
  @Test
  fun showSheet() {
    val config = SmartCheckout.Config(
      environment = SmartCheckout.Environment.from(System.getProperty("environment", "sandbox")),
      sessionCode = System.getProperty("sessionCode"),
      partnerKey = System.getProperty("partnerKey"),
      style = System.getProperty("style")?.let { SmartCheckout.Style.from(it) })
    val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    SmartCheckout.initializeEngine(host)

    val dart = FlutterEngineCache.getInstance().get(SmartCheckout.ENGINE_ID)!!.dartExecutor
    dart.setDartHandler("prinevo_smartcheckout_flutter") { call, result ->
      val received = call.arguments<Map<String, Any?>>()
      println("Dart side received ${call.method}: $received")
      result.success(null)
      val paid = mapOf("status" to "paid", "sessionCode" to received?.get("sessionCode"))
      val reply = Reply().also { dart.invokeFromDart("prinevo_smartcheckout_flutter", "onSuccess", paid, it) }
      println("Dart side sent onSuccess, native replied ${reply.answer}")
    }
    SmartCheckout.showBottomSheet(host, config, SmartCheckout.Callbacks(onSuccess = { println("onSuccess callback got $it") }))
    Robolectric.buildActivity(SmartCheckoutActivity::class.java, shadowOf(host).nextStartedActivity).setup()
  }
}
