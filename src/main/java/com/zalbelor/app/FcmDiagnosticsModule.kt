/*
 * Exposes one React Native method that reports why an FCM token request fails. It records Google
 * Play Services availability, its status name and its installed version in a map. It then requests
 * a token again through FirebaseMessaging, loaded by reflection, and resolves the promise with
 * whether that retry succeeded and the exception's cause chain. The listener path and the outer
 * catch share one settled flag, so whichever finishes first resolves the promise. The promise is
 * never rejected: every failure comes back as retryWorked false.
 */
package com.zalbelor.app

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.Task
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Native diagnostics for FCM token failures.
 *
 * Re-runs `FirebaseMessaging.getToken()` once and captures the exception cause
 * chain, plus the Google Play Services availability status and version.
 */
class FcmDiagnosticsModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Name the JavaScript side uses to look up this module.
     */
    override fun getName() = "FcmDiagnostics"

    @ReactMethod
    fun getTokenFailureDetails(promise: Promise) {
        // One map is filled in stages: the Play Services fields go in here, and finish adds
        // retryWorked and causes later.
        val result = Arguments.createMap()

        // --- Google Play Services availability on this device -----------------
        try {
            val avail = GoogleApiAvailability.getInstance()
            val status = avail.isGooglePlayServicesAvailable(reactContext)
            result.putInt("playServicesStatus", status)
            result.putString("playServicesStatusName", avail.getErrorString(status))
            result.putString("playServicesVersion", playServicesVersion())
        } catch (t: Throwable) {
            // When the lookup throws, only the status name is set; the status code and version
            // keys stay absent.
            result.putString("playServicesStatusName", "error: ${t.javaClass.name}")
        }

        // Promise may only be settled once.
        val settled = AtomicBoolean(false)

        // --- Retry FirebaseMessaging.getToken() and capture the real cause ----
        try {
            // If the class or its methods are missing, reflection throws into the outer catch,
            // which reports that single exception as the only cause.
            val messagingClass = Class.forName("com.google.firebase.messaging.FirebaseMessaging")
            val fm = messagingClass.getMethod("getInstance").invoke(null)
            @Suppress("UNCHECKED_CAST")
            val tokenTask = messagingClass.getMethod("getToken").invoke(fm) as Task<String>
            // The listener runs after this method has returned, so the promise settles
            // asynchronously.
            tokenTask.addOnCompleteListener { task ->
                try {
                    val success = task.isSuccessful
                    // A failed task with a null exception yields retryWorked false and an empty
                    // causes list.
                    finish(settled, result, promise, success, if (success) emptyList() else causeChain(task.exception))
                } catch (t: Throwable) {
                    finish(settled, result, promise, false, listOf("${t.javaClass.name}: ${t.message}"))
                }
            }
        } catch (t: Throwable) {
            finish(settled, result, promise, false, listOf("${t.javaClass.name}: ${t.message}"))
        }
    }

    /** Settles the promise exactly once with the given outcome. */
    private fun finish(
        settled: AtomicBoolean,
        result: WritableMap,
        promise: Promise,
        retryWorked: Boolean,
        causes: List<String>,
    ) {
        // compareAndSet lets only the first caller write and resolve; any later outcome is
        // dropped.
        if (settled.compareAndSet(false, true)) {
            try {
                result.putBoolean("retryWorked", retryWorked)
                result.putArray("causes", Arguments.fromList(causes))
                promise.resolve(result)
            } catch (e: Throwable) {
            }
        }
    }

    /**
     * Walks the cause links outermost first, one "class: message" string per level, stopping at 10
     * so a cyclic chain still ends; e.g. a wrapper around an IOException gives two entries.
     */
    private fun causeChain(exception: Throwable?): List<String> {
        val out = mutableListOf<String>()
        var ex = exception
        var depth = 0
        while (ex != null && depth < 10) {
            out.add("${ex.javaClass.name}: ${ex.message}")
            ex = ex.cause
            depth++
        }
        return out
    }

    /**
     * Returns null when the package is absent or the lookup throws for any reason.
     */
    private fun playServicesVersion(): String? = try {
        reactContext.packageManager.getPackageInfo(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE, 0).versionName
    } catch (e: Throwable) {
        null
    }
}
