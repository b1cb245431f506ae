/* Hands FcmDiagnosticsModule to React Native, so JavaScript reaches it as "FcmDiagnostics". */
package com.zalbelor.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class FcmDiagnosticsPackage : ReactPackage {
  /**
   * Builds a new FcmDiagnosticsModule on each call; AppJobsTest expects exactly one module here,
   * named "FcmDiagnostics".
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(FcmDiagnosticsModule(reactContext))

  /**
   * The package offers only the module and no views.
   */
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
