/*
 * Test host's part of installing the app: Android gives every app a native library folder, which
 * Robolectric leaves unset. React Native's SoLoader reads it in MainApplication.onCreate; here it
 * is an empty folder beside the app's data, so loading any .so from it fails as it would on a JVM.
 */
package com.zalbelor.app

import android.app.LoadedApk
import android.content.pm.ApplicationInfo
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowLoadedApk
import org.robolectric.util.ReflectionHelpers

@Implements(LoadedApk::class)
class NativeLibraryDirShadow : ShadowLoadedApk() {
  @RealObject private lateinit var loadedApk: LoadedApk

  @Implementation
  fun getApplicationInfo(): ApplicationInfo =
    ReflectionHelpers.getField<ApplicationInfo>(loadedApk, "mApplicationInfo").apply {
      if (nativeLibraryDir == null) nativeLibraryDir = File(dataDir, "lib").apply { mkdirs() }.path
    }
}
