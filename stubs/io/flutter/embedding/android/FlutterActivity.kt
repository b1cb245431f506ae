/*
 * Stand-in for Flutter's FlutterActivity: an Activity that runs on an engine from
 * FlutterEngineCache and draws nothing. Its UI counts as shown once it is resumed.
 */
package io.flutter.embedding.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngineCache

enum class TransparencyMode { opaque, transparent }

open class FlutterActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engineId = intent.getStringExtra(EXTRA_CACHED_ENGINE_ID).orEmpty()
        check(FlutterEngineCache.getInstance().contains(engineId)) {
            "The requested cached FlutterEngine did not exist in the FlutterEngineCache: '$engineId'"
        }
        if (getTransparencyMode() == TransparencyMode.transparent) {
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume in this stub, whereas Flutter calls onFlutterUiDisplayed once the
        // first frame is rendered.
        onFlutterUiDisplayed()
    }

    open fun onFlutterUiDisplayed() {}

    open fun getTransparencyMode() = TransparencyMode.opaque

    class CachedEngineIntentBuilder(
        private val activityClass: Class<out FlutterActivity>,
        private val engineId: String
    ) {
        fun build(context: Context): Intent =
            Intent(context, activityClass).putExtra(EXTRA_CACHED_ENGINE_ID, engineId)
    }

    companion object {
        const val EXTRA_CACHED_ENGINE_ID = "cached_engine_id"
    }
}
