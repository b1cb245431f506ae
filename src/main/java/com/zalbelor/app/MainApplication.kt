/*
 * The app's Application, named by the manifest. Its ReactNativeHost takes its flags from
 * com.dordaren.BuildConfig and lists the packages whose native modules JavaScript can reach;
 * onCreate sets up React Native's native loader and registers SmartCheckoutRestoreGuard.
 */
package com.zalbelor.app

import android.app.Application
import com.dordaren.BuildConfig
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

class MainApplication : Application(), ReactApplication {
  override val reactNativeHost: ReactNativeHost =
    object : DefaultReactNativeHost(this) {
      override fun getPackages(): List<ReactPackage> =
        listOf(MainReactPackage(), FcmDiagnosticsPackage())

      override fun getJSMainModuleName() = "index"

      override fun getUseDeveloperSupport() = BuildConfig.DEBUG

      override val isNewArchEnabled = BuildConfig.IS_NEW_ARCHITECTURE_ENABLED
    }

  override fun onCreate() {
    super.onCreate()
    SoLoader.init(this, OpenSourceMergedSoMapping)
    if (BuildConfig.IS_NEW_ARCHITECTURE_ENABLED) {
      DefaultNewArchitectureEntryPoint.load()
    }
    registerActivityLifecycleCallbacks(SmartCheckoutRestoreGuard())
  }
}
