/*
 * Stand-in for Flutter's method channels: calls pass straight through the DartExecutor stand-in
 * on the calling thread.
 */
package io.flutter.plugin.common

import io.flutter.embedding.engine.dart.DartExecutor

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> arguments(): T? = arguments as T?
}

class MethodChannel(private val messenger: DartExecutor, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setNativeHandler(name, handler)

    fun invokeMethod(method: String, arguments: Any?) = invokeMethod(method, arguments, null)

    /**
     * In Flutter the call and its reply travel asynchronously through the platform message queue;
     * in this stub both happen before invokeMethod returns.
     */
    fun invokeMethod(method: String, arguments: Any?, callback: Result?) =
        messenger.sendToDart(name, MethodCall(method, arguments), callback ?: IGNORED)

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    private object IGNORED : Result {
        override fun success(result: Any?) = Unit
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = Unit
        override fun notImplemented() = Unit
    }
}
