/*
 * Lets a host Android app open a checkout bottom sheet drawn by Flutter, through one shared
 * SmartCheckout instance. initializeEngine builds one FlutterEngine, stores it in
 * FlutterEngineCache under ENGINE_ID and opens a method channel on it. showBottomSheet keeps the
 * Config and Callbacks and starts SmartCheckoutActivity on that cached engine. When the activity's
 * Flutter UI appears, onActivityReady sends the config to Dart as "showBottomSheet", and Dart
 * calls back with onSuccess, onError, onClose or onCustomAction, which onMethodCall routes to the
 * stored callbacks. A pending flag, changed under the lock, admits one sheet at a time and is
 * cleared by the Dart reply, by a failed activity start, or when the activity is destroyed.
 */
package com.prinevo

import android.content.Context
import android.net.Uri
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor.DartEntrypoint
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class SmartCheckout : FlutterPlugin, MethodCallHandler {
    private lateinit var channel: MethodChannel
    private val lock = ReentrantLock()
    private var params: Params? = null
    private val action = Action()
    /**
     * Backed by the process-wide FlutterEngineCache rather than a field, so SmartCheckoutActivity
     * finds the same engine under the same key; assigning null removes the cache entry.
     */
    private var engine: FlutterEngine?
        get() = FlutterEngineCache.getInstance().get(ENGINE_ID)
        set(value) {
            if (value != null) {
                FlutterEngineCache.getInstance().put(ENGINE_ID, value)
            } else {
                FlutterEngineCache.getInstance().remove(ENGINE_ID)
            }
        }

    // Set while a bottom sheet is being shown, so a second request is ignored.
    private var pending = false

    companion object {
        const val ENGINE_ID = "flutter_engine"
        /**
         * The single instance that the companion functions use; the activity reaches it through
         * getInstance.
         */
        private val instance = SmartCheckout()

        internal fun getInstance() = instance

        fun initializeEngine(context: Context) {
            getInstance().setup(context = context)
        }

        /**
         * Calls initializeEngine first, so the engine and channel exist before show starts the
         * activity; a call made while a sheet is still pending is dropped without any error.
         */
        fun showBottomSheet(context: Context, config: Config, callbacks: Callbacks = Callbacks()) {
            initializeEngine(context)
            getInstance().show(context = context, Params(config = config, callbacks = callbacks))
        }

        /**
         * Touches the lateinit channel, so it must follow initializeEngine or showBottomSheet;
         * called earlier, the channel access throws.
         */
        fun setCustomActionHandler(handler: (Map<String, Any?>) -> Unit) {
            getInstance().setActionHandler(handler = handler)
        }
    }

    private fun setup(context: Context) {
        lock.withLock {
            // Only the first call builds an engine, so the channel and its handler are created
            // once and later calls reuse the cached engine.
            if (engine == null) {
                engine = FlutterEngine(context).apply {
                    dartExecutor.executeDartEntrypoint(DartEntrypoint.createDefault())
                    channel = MethodChannel(dartExecutor, "prinevo_smartcheckout_flutter")
                    channel.setMethodCallHandler(this@SmartCheckout)
                }
            }
        }
    }

    private fun show(context: Context, params: Params) {
        lock.withLock {
            if (!pending) {
                pending = true
                try {
                    this.params = params
                    // If starting the activity throws, pending is reset before the rethrow, so a
                    // later showBottomSheet is not blocked.
                    SmartCheckoutActivity.start(context = context)
                } catch (e: Throwable) {
                    release()
                    throw e
                }
            }
        }
    }

    internal fun onActivityReady() {
        lock.withLock {
            val args = params?.config?.toMap()
            // Passing release as the reply clears pending once Dart answers, whether by success,
            // error or notImplemented; args is null if no params were stored.
            channel.invokeMethod("showBottomSheet", args, reply(action = ::release))
        }
    }

    internal fun onActivityDestroy() {
        release()
    }

    private fun setActionHandler(handler: ((Map<String, Any?>) -> Unit)?) {
        action.handler = handler
        channel.invokeMethod("setCustomActionHandler", null)
    }

    // Runs the given action whatever the outcome of the channel call.
    private fun reply(action: () -> Unit) = object : Result {
        // success, error and notImplemented all run the same action, so the caller does not need
        // to tell the outcomes apart.
        override fun success(result: Any?) = action()
        override fun error(
            code: String,
            message: String?,
            details: Any?
        ) = action()

        override fun notImplemented() = action()
    }

    /**
     * Takes the same reentrant lock, so show's catch block can call it while it already holds that
     * lock.
     */
    private fun release() = lock.withLock { pending = false }

    private data class Params(val config: Config, val callbacks: Callbacks)

    private class Action {
        var handler: ((Map<String, Any?>) -> Unit)? = null
    }

    /**
     * Each known method replies success(true) after its callback; a null argument map or an unset
     * callback skips the call but still replies.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "onClose" -> {
                params?.callbacks?.onClose?.invoke()
                result.success(true)
            }

            "onError" -> {
                call.arguments<Map<String, Any?>>()?.let { params?.callbacks?.onError?.invoke(it) }
                result.success(true)
            }

            "onSuccess" -> {
                call.arguments<Map<String, Any?>>()?.let { params?.callbacks?.onSuccess?.invoke(it) }
                result.success(true)
            }

            "onCustomAction" -> {
                call.arguments<Map<String, Any?>>()?.let { action.handler?.invoke(it) }
                result.success(true)
            }

            else -> result.notImplemented()
        }
    }

    /**
     * Only drops the handler; the cached engine and the stored params stay in place.
     */
    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToEngine(binding: FlutterPluginBinding) {
    }

    class Callbacks(
        val onSuccess: ((Map<String, Any?>) -> Unit)? = null,
        val onError: ((Map<String, Any?>) -> Unit)? = null,
        val onClose: (() -> Unit)? = null
    )

    data class Config(
        val environment: Environment,
        val sessionCode: String? = null,
        val partnerKey: String? = null,
        val deepLink: Uri? = null,
        val initialHeightFraction: Double? = null,
        val style: Style? = null
    ) {
        fun toMap(): Map<String, Any?> {
            return mapOf(
                "environment" to environment.value,
                "sessionCode" to sessionCode,
                "partnerKey" to partnerKey,
                "deepLink" to deepLink?.toString(),
                "initialHeightFraction" to initialHeightFraction,
                "style" to style?.value
            )
        }

        /**
         * Joins the non-null entries of toMap in a query-like form, e.g. SANDBOX with sessionCode
         * "abc" and nothing else set gives environment=sandbox&sessionCode=abc.
         */
        override fun toString(): String {
            return this.toMap()
                .filterValues { value -> value != null }
                .entries.joinToString("&") { entry -> entry.key + '=' + entry.value }
        }
    }

    enum class Environment(val value: String) {
        PRODUCTION("production"),
        SANDBOX("sandbox"),
        DEVELOPMENT("development");

        companion object {
            /**
             * Compares ignoring case, so "Production" yields PRODUCTION; text that matches no
             * entry throws IllegalArgumentException.
             */
            fun from(value: String): Environment {
                return entries.find { it.value.equals(value, ignoreCase = true) }
                    ?: throw IllegalArgumentException("Unknown value for environment: ${value}")

            }
        }
    }

    enum class Style(val value: String) {
        ROUNDED("rounded"),
        FLAT("flat");

        companion object {
            /**
             * Same case-insensitive lookup as Environment.from; "FLAT" yields FLAT.
             */
            fun from(value: String): Style {
                return entries.find { it.value.equals(value, ignoreCase = true) }
                    ?: throw IllegalArgumentException("Unknown value for style: ${value}")

            }
        }
    }

}
