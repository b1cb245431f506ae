/* Test-only: FirebaseMessaging whose getToken answers the Task that a test sets, with no network. */
package com.zalbelor.app

import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow

@Implements(FirebaseMessaging::class)
class FirebaseMessagingShadow {
  @Implementation
  fun getToken(): Task<String> = token

  companion object {
    lateinit var token: Task<String>

    @JvmStatic @Implementation
    fun getInstance(): FirebaseMessaging = Shadow.newInstanceOf(FirebaseMessaging::class.java)
  }
}
