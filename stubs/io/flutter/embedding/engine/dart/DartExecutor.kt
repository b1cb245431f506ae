/*
 * Stand-in for Flutter's DartExecutor, the messenger that method channels run over. The Dart
 * program is not in this project: its side of a channel is a handler that a caller installs with
 * setDartHandler, and invokeFromDart plays a call that Dart makes to the native side.
 */
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class DartExecutor {
    private val nativeHandlers = HashMap<String, MethodCallHandler>()
    private val dartHandlers = HashMap<String, MethodCallHandler>()

    var isExecutingDart = false
        private set

    fun executeDartEntrypoint(entrypoint: DartEntrypoint) {
        isExecutingDart = true
    }

    /** Installs the Dart side of [channel]: it receives the calls that native code invokes. */
    fun setDartHandler(channel: String, handler: MethodCallHandler) {
        dartHandlers[channel] = handler
    }

    /** A call from Dart to the native handler of [channel]; notImplemented when there is none. */
    fun invokeFromDart(channel: String, method: String, arguments: Any?, result: Result) {
        nativeHandlers[channel]?.onMethodCall(MethodCall(method, arguments), result)
            ?: result.notImplemented()
    }

    internal fun setNativeHandler(channel: String, handler: MethodCallHandler?) {
        if (handler == null) nativeHandlers.remove(channel) else nativeHandlers[channel] = handler
    }

    internal fun sendToDart(channel: String, call: MethodCall, result: Result) {
        val handler = dartHandlers[channel]
        if (isExecutingDart && handler != null) handler.onMethodCall(call, result) else result.notImplemented()
    }

    class DartEntrypoint(val dartEntrypointFunctionName: String) {
        companion object {
            @JvmStatic
            fun createDefault() = DartEntrypoint("main")
        }
    }
}
