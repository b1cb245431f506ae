/*
 * Hosts the checkout sheet as a transparent, edge-to-edge FlutterActivity that runs on the engine
 * SmartCheckout caches under "flutter_engine". The readyToNotify flag is set on creation or on a
 * new intent and cleared in onFlutterUiDisplayed, so SmartCheckout is told only once per arming
 * that the sheet can be shown. onDestroy lets SmartCheckout clear its pending state.
 */
package com.prinevo

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.core.view.WindowCompat
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.android.TransparencyMode
import io.flutter.embedding.engine.FlutterEngineCache

class SmartCheckoutActivity : FlutterActivity() {
    private var readyToNotify = false

    companion object {
        fun start(context: Context) = context.startActivity(
            CachedEngineIntentBuilder(SmartCheckoutActivity::class.java, SmartCheckout.ENGINE_ID)
                .build(context)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
        } catch (e: IllegalStateException) {
            // Without the cached engine there is nothing to show, so just close.
            if (!FlutterEngineCache.getInstance().contains(SmartCheckout.ENGINE_ID)) {
                finish()
                return
            } else {
                // When the engine is present, the failure has another cause and is passed on
                // unchanged.
                throw e
            }
        }

        applyFadeTransition()
        configureWindowForOverlay()
        // Set only after a successful setup, so an early finish never triggers onActivityReady.
        readyToNotify = true
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A new intent re-arms the notification, so the next displayed UI sends the current
        // request's config again.
        readyToNotify = true
    }

    override fun onFlutterUiDisplayed() {
        super.onFlutterUiDisplayed()
        if (readyToNotify) {
            readyToNotify = false
            SmartCheckout.getInstance().onActivityReady()
        }
    }

    override fun onDestroy() {
        SmartCheckout.getInstance().onActivityDestroy()
        super.onDestroy()
    }

    override fun finish() {
        super.finish()
        // Called after super.finish so that closing fades out as well as opening.
        applyFadeTransition()
    }

    override fun getTransparencyMode() = TransparencyMode.transparent

    fun applyFadeTransition() = overridePendingTransition(
        android.R.anim.fade_in,
        android.R.anim.fade_out
    )

    /**
     * Lets the window draw behind the system bars with a transparent navigation bar, so the
     * Flutter sheet can cover the whole screen; the divider color exists only from API 28.
     */
    fun configureWindowForOverlay() {
        window.navigationBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.navigationBarDividerColor = Color.TRANSPARENT
        }
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat.getInsetsController(window, window.decorView)?.apply {
            isAppearanceLightNavigationBars = true
        }
    }
}
