/*
 * Test-only: React Native's native maps cannot load on a JVM, so Arguments hands out React
 * Native's own JavaOnlyMap and JavaOnlyArray instead. Nothing else of React Native is replaced.
 */
package com.zalbelor.app

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Arguments::class)
class ArgumentsShadow {
  companion object {
    @JvmStatic @Implementation
    fun createMap(): WritableMap = JavaOnlyMap()

    @JvmStatic @Implementation
    fun fromList(list: List<*>): WritableArray = JavaOnlyArray.from(list)
  }
}
