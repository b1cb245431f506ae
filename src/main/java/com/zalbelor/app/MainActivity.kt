/* The app's launcher activity: the React Native screen that SmartCheckoutRestoreGuard relaunches. */
package com.zalbelor.app

import com.facebook.react.ReactActivity

class MainActivity : ReactActivity() {
  override fun getMainComponentName() = "Zalbelor"
}
