/*
 * The host's part of starting the app under Robolectric, for the README's start command: the
 * application comes from the manifest, MainActivity is launched, and where it stops the error's
 * type is printed. Then it prints the native modules of the host's packages, the FcmDiagnostics
 * map and what the restore guard does to SmartCheckoutActivity launched with no cached engine.
 */
package com.zalbelor.app

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.prinevo.SmartCheckoutActivity
import io.flutter.embedding.engine.FlutterEngineCache
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStart {
  @Test
  fun start() {
    val app = RuntimeEnvironment.getApplication()
    println("Application from the manifest: ${app.javaClass.name}")
    try {
      Robolectric.buildActivity(MainActivity::class.java).setup()
      println("MainActivity is running")
    } catch (e: Throwable) {
      println("MainActivity stopped: ${e.javaClass.name}: ${e.message}")
    }

    val context = BridgeReactContext(app)
    for (reactPackage in hostPackages()) {
      // A BaseReactPackage such as MainReactPackage creates its modules on demand, by these names.
      val modules = (reactPackage as? BaseReactPackage)?.reactModuleInfoProvider?.getReactModuleInfos()?.keys
        ?: reactPackage.createNativeModules(context).map { it.name }
      println("${reactPackage.javaClass.simpleName} native modules: $modules")
    }
    println("FcmDiagnostics resolved: ${tokenFailureDetails().single()}")

    val checkout = Robolectric.buildActivity(SmartCheckoutActivity::class.java, checkoutIntent()).create().get()
    println("Restore guard: engine cached ${FlutterEngineCache.getInstance().contains("flutter_engine")}, " +
      "checkout finishing ${checkout.isFinishing}, started ${shadowOf(checkout).nextStartedActivity}")
  }
}
